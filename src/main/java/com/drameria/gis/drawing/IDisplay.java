package com.drameria.gis.drawing;

/**
 * A drawing area.
 */
public interface IDisplay {
    /**
     * Returns the drawing shape's width in pixels.
     * @return the shape's width in pixels.
     */
    int getDisplayWidth();

    /**
     * Returns the drawing shape's height in pixels.
     * @return the shape's height in pixels.
     */
    int getDisplayHeight();
}
