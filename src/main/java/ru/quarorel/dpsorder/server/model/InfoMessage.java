package ru.quarorel.dpsorder.server.model;

/**
 * A message from the server to show to the user. The type says on which screens it appears;
 * a missing type reads as 0.
 */
public class InfoMessage {

    private int type;
    private String text;

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
