/*
 * Represents one pen event of a stroke: its step (down, move or up), a point, and the brush type,
 * style, width and color. pack() turns only the point into "x,y;" text, and unpack() rebuilds a
 * point event from one "x,y" piece, so the step and brush values are not part of this text. The
 * make*Transaction methods overwrite this instance in place and return it, so reusing one object
 * changes what every earlier reference sees.
 */
package com.veldatix.movepen.whiteboard;

import java.io.Serializable;
import java.util.Locale;

public class Transaction implements Serializable {

    private final static String TAG = Transaction.class.getSimpleName();

    private String step = ActionStep.START;

    private float x = 0f;
    /**
     * Package-private brush attributes, set only through the full constructor or make().
     */
    int type;
    int style;
    float strokeWidth;
    int rgb;

    private float y = 0f;

    public Transaction() {

    }

    public Transaction(String step) {
        this.step = step;
    }

    public Transaction(String step, float x, float y) {
        this.step = step;
        this.x = x;
        this.y = y;
    }

    public Transaction(String step, float x, float y, int type, int style, float strokeWidth, int rgb) {
        this.step = step;
        this.x = x;
        this.y = y;
        this.type = type;
        this.style = style;
        this.strokeWidth = strokeWidth;
        this.rgb = rgb;
    }

    /**
     * Encodes as "x,y;" with a point as decimal separator; for example 1.5, 2 gives
     * "1.500000,2.000000;".
     */
    public static String pack(Transaction t) {
        return String.format(Locale.US, "%f,%f;", t.getX(), t.getY());

    }

    public static String packIndex(int index) {
        // Places the index between a fixed "5:" prefix and ",0;", so index 3 gives "5:3,0;".
        return String.format("5:%d,0;", index);

    }

    public static Transaction unpack(String step, String data) {
        try {
            // Any other step, including an unknown string, yields null.
            if (step.equals(ActionStep.START) || step.equals(ActionStep.MOVE) || step.equals(ActionStep.END)) {
                String[] strs = data.split(",");
                // data must be exactly one "x,y" pair with no trailing ';'. "1,2,3" gives null,
                // while "1.5,2" gives a point at (1.5, 2.0) with the given step.
                if (strs.length != 2)
                    return null;
                float x = Float.parseFloat(strs[0]);
                float y = Float.parseFloat(strs[1]);
                return new Transaction(step, x, y);
            }

        } catch (Exception e) {
            // A non-numeric coordinate or a null step or data ends here and returns null.
            e.printStackTrace();
        }
        return null;
    }

    private void make(String step, float x, float y, int type, int style, float strokeWidth, int rgb) {
        this.step = step;
        this.x = x;
        this.y = y;
        this.type = type;
        this.style = style;
        this.strokeWidth = strokeWidth;
        this.rgb = rgb;
    }

    public Transaction makeStartTransaction(float x, float y, int type, int style, float strokeWidth, int rgb) {
        make(ActionStep.START, x, y, type, style, strokeWidth, rgb);
        return this;
    }

    public Transaction makeMoveTransaction(float x, float y, int type, int style, float strokeWidth, int rgb) {
        make(ActionStep.MOVE, x, y, type, style, strokeWidth, rgb);
        return this;
    }

    public Transaction makeEndTransaction(float x, float y, int type, int style, float strokeWidth, int rgb) {
        make(ActionStep.END, x, y, type, style, strokeWidth, rgb);
        return this;
    }

    public String getStep() {
        return step;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public int getStyle() {
        return style;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getRgb() {
        return rgb;
    }

    public interface ActionStep {
        String START = "down";
        String MOVE = "move";
        String END = "up";
    }
}
