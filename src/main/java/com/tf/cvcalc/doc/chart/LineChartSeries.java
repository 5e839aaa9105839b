/*
 * Holds the title, values, categories and bubble-size links of one series. The constructor swaps
 * each null link for a new text link with null text, so every getter returns a link right after
 * construction. getLinks and clone both take the four links in that same order.
 */
package com.tf.cvcalc.doc.chart;

import com.tf.cvcalc.doc.chart.rec.ChartLinkRecord;

/**
 * A chart series and its four links. A link given as null is held as an empty text link.
 */
public class LineChartSeries implements Cloneable {
    private ChartLinkRecord titleLink;
    private ChartLinkRecord valuesLink;
    private ChartLinkRecord categoriesLink;
    private ChartLinkRecord bubbleSizesLink;

    public LineChartSeries(ChartLinkRecord titleLink, ChartLinkRecord valuesLink, ChartLinkRecord categoriesLink, ChartLinkRecord bubbleSizesLink) {
        this.titleLink = orEmpty(titleLink);
        this.valuesLink = orEmpty(valuesLink);
        this.categoriesLink = orEmpty(categoriesLink);
        this.bubbleSizesLink = orEmpty(bubbleSizesLink);
    }

    private static ChartLinkRecord orEmpty(ChartLinkRecord link) {
        // The cast selects the text constructor; a bare null would match both the byte[] and the
        // String constructor.
        return link == null ? new ChartLinkRecord((String) null) : link;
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
        // A new array is built on each call, so changing it leaves the series as it was.
        return new ChartLinkRecord[] {titleLink, valuesLink, categoriesLink, bubbleSizesLink};
    }

    public Object clone() {
        // Each link is cloned, so the copy gets its own formula bytes, while link values stay
        // shared.
        return new LineChartSeries((ChartLinkRecord) titleLink.clone(), (ChartLinkRecord) valuesLink.clone(), (ChartLinkRecord) categoriesLink.clone(),
            (ChartLinkRecord) bubbleSizesLink.clone());
    }
}
