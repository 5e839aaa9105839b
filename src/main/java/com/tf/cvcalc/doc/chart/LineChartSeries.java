package com.tf.cvcalc.doc.chart;

import com.tf.cvcalc.doc.chart.rec.ChartLinkRecord;

/**
 * A chart series and its four links; any of them may be null.
 */
public class LineChartSeries implements Cloneable {
    private ChartLinkRecord titleLink;
    private ChartLinkRecord valuesLink;
    private ChartLinkRecord categoriesLink;
    private ChartLinkRecord bubbleSizesLink;

    public LineChartSeries(ChartLinkRecord titleLink, ChartLinkRecord valuesLink, ChartLinkRecord categoriesLink, ChartLinkRecord bubbleSizesLink) {
        this.titleLink = titleLink;
        this.valuesLink = valuesLink;
        this.categoriesLink = categoriesLink;
        this.bubbleSizesLink = bubbleSizesLink;
    }

    public ChartLinkRecord getTitleLink() {
        return titleLink;
    }

    public ChartLinkRecord getValuesLink() {
        return valuesLink;
    }

    public ChartLinkRecord getCategoriesLink() {
        return categoriesLink;
    }

    public ChartLinkRecord getBubbleSizesLink() {
        return bubbleSizesLink;
    }

    public void setTitleLink(ChartLinkRecord link) {
        titleLink = link;
    }

    public void setValuesLink(ChartLinkRecord link) {
        valuesLink = link;
    }

    public void setCategoriesLink(ChartLinkRecord link) {
        categoriesLink = link;
    }

    public void setBubbleSizesLink(ChartLinkRecord link) {
        bubbleSizesLink = link;
    }

    /** The four links, in the order title, values, categories, bubble sizes. */
    public ChartLinkRecord[] getLinks() {
        return new ChartLinkRecord[] {titleLink, valuesLink, categoriesLink, bubbleSizesLink};
    }

    public Object clone() {
        LineChartSeries copy = new LineChartSeries(null, null, null, null);
        ChartLinkRecord[] links = getLinks();
        for (int i = 0; i < links.length; i++) {
            if (links[i] != null) {
                links[i] = (ChartLinkRecord) links[i].clone();
            }
        }
        copy.titleLink = links[0];
        copy.valuesLink = links[1];
        copy.categoriesLink = links[2];
        copy.bubbleSizesLink = links[3];
        return copy;
    }
}
