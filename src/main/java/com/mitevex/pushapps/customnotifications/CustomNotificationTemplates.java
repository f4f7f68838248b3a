/*
 * Plain data holders for notification layouts: a main item with picture, title, subtitle and
 * action, plus two bottom items with picture, title and action. The two subclasses add a third
 * bottom item, one with a picture URL and one with a subtitle for each bottom item.
 * checkForNullString replaces null text fields with empty strings, and each override calls the
 * parent version first so the inherited fields are covered too.
 */
package com.mitevex.pushapps.customnotifications;

public class CustomNotificationTemplates {
    public static class MainPlusTwo {
        String mainPictureUrl;

        String mainTitle;

        String mainSubTitle;

        String bottomOnePictureUrl;
        String bottomOneTitle;

        String bottomTwoPictureUrl;

        String bottomTwoTitle;

        String mainAction;
        String bottomOneAction;
        String bottomTwoAction;

        /**
         * Only title and subtitle fields are set to empty strings; picture URLs and the three
         * action fields stay null if unset, so callers still have to check them.
         */
        public void checkForNullString() {
            if (mainTitle == null ) mainTitle = "";
            if (mainSubTitle == null ) mainSubTitle = "";
            if (bottomOneTitle == null ) bottomOneTitle = "";
            if (bottomTwoTitle == null ) bottomTwoTitle = "";
        }
    }

    public static class MainPlusThree extends MainPlusTwo {
        String bottomThreeTitle;
        String bottomThreePictureUrl;
        @Override
        public void checkForNullString() {
            super.checkForNullString();
            if (bottomThreeTitle == null ) bottomThreeTitle = "";
        }
    }

    /**
     * This text-only variant still inherits all the picture URL fields from MainPlusTwo; it adds a
     * third bottom title and a subtitle for each bottom item.
     */
    public static class MainPlusThreeTextOnly extends MainPlusTwo {
        String bottomThreeTitle;
        String bottomOneSubtitle;
        String bottomTwoSubtitle;
        String bottomThreeSubtitle;
        @Override
        public void checkForNullString() {
            super.checkForNullString();
            if (bottomThreeTitle == null ) bottomThreeTitle = "";
            if (bottomOneSubtitle == null ) bottomOneSubtitle = "";
            if (bottomTwoSubtitle == null ) bottomTwoSubtitle = "";
            if (bottomThreeSubtitle == null ) bottomThreeSubtitle = "";
        }
    }



}
