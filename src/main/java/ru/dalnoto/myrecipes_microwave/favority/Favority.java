/*
 * Holds only a private tag constant and an empty constructor.
 */
package ru.dalnoto.myrecipes_microwave.favority;

public class Favority {

    private final String CLASS_NAME = "FAVORITY";

    public Favority() {

    }

}
