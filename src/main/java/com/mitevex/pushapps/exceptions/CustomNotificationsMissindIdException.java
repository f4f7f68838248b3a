/*
 * Checked exception whose message names an id that could not be found in an XML layout.
 */
package com.mitevex.pushapps.exceptions;

public class CustomNotificationsMissindIdException extends Exception {

    public CustomNotificationsMissindIdException(String id) {
        super("Did you removed object id: " + id + " from the xml layout?");
    }
}
