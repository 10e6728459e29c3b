/* Stand-in for the chart library (com.github.mikephil.charting), written from the project's calls. */
package com.github.mikephil.charting.components;

/** What every chart part holds: whether it shows, its text size and its offset, in dp. */
public class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;
    private float yOffset = 5f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        // Stored as given; the library clamps the size to 6–24 dp and converts it to pixels.
        this.textSize = textSize;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }
}
