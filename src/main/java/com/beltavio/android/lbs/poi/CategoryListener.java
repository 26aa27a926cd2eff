/*
 * Background task that parses only the head section of a point of interest's description through a
 * PoiXmlTagHandler, stores that handler on the object, then reports completion.
 */
package com.beltavio.android.lbs.poi;

import android.text.Html;

import com.beltavio.android.lbs.views.layers.interaction.PoiXmlTagHandler;

class CategoryListener implements Runnable {

    final ObjectOfInterest objectOfInterest;

    CategoryListener(ObjectOfInterest objectOfInterest) {
        this.objectOfInterest = objectOfInterest;
    }

    @Override
    public void run() {
        PoiXmlTagHandler tagHandler = new PoiXmlTagHandler();
        String html = objectOfInterest.getDescription();
        int endOfHead = html.indexOf("</head>");
        if (!html.equals(ObjectOfInterest.NO_DESCRIPTION) && endOfHead >= 0) {
            // Only the head is parsed; it is closed as a complete html document.
            String head = html.substring(0, endOfHead + "</head>".length());
            head += "</html>";
            Html.fromHtml(head, null, tagHandler);
            objectOfInterest.tagHandler = tagHandler;
        }
        // Completion is reported even when there is no description or no head section, and in that
        // case tagHandler is left unchanged.
        objectOfInterest.onDescriptionParsed();
    }
}
