/*
 * Holds one point of a drawn stroke: a step of down, move or up, its coordinates, and the pen's
 * type, style, stroke width and color. Coordinates serialize to "x,y;" text and parse back from
 * "x,y" fragments, while pen attributes travel separately. The make methods overwrite every field
 * and return the same object, so one instance can be reused for each point.
 */
package com.veldatix.librarycorrectwork.whiteboard;

import java.io.Serializable;
import java.util.Locale;

/**
 * 轨迹模型
 */

public class Transaction implements Serializable {

    private final static String TAG = Transaction.class.getSimpleName();


    /**
     * Defaults to the down step at 0,0; pen fields stay zero unless the full constructor or a make
     * method sets them.
     */
    private String step = "down";
    private float x = 0;
    private float y = 0;

    int type;

    int style;

    float strokeWidth;

    int rgb;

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

    public interface ActionStep {
        String START = "down";
        String MOVE = "move";
        String END = "up";
    }


    /**
     * Locale.US keeps the decimal point a period so it cannot collide with the comma separator;
     * x=12.5, y=3 gives "12.500000,3.000000;".
     */
    public static String pack(Transaction trans) {
        return String.format(Locale.US, "%f,%f;", trans.getX(), trans.getY());
    }

    public static String packIndex(int index) {
        return String.format("5:%d,0;", index);
    }

    /**
     * Returns null for a step other than the three constants, a position without exactly two comma
     * parts, or any parse failure such as a null step; "12.5,3" yields x=12.5, y=3 with zeroed pen
     * fields.
     */
    public static Transaction unpack(String step, String pos) {
        try {
            if ((!step.equals(ActionStep.START)) &&
                    (!step.equals(ActionStep.MOVE)) &&
                    (!step.equals(ActionStep.END)))
                return null;
            String[] posStr = pos.split(",");
            if (posStr.length != 2) return null;
            float x = Float.parseFloat(posStr[0]);
            float y = Float.parseFloat(posStr[1]);
            return new Transaction(step, x, y);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 生成 一次移动轨迹
     */
    private void make(String step, float x, float y, int type, int style, float strokeWidth, int rgb) {
        this.step = step;
        this.x = x;
        this.y = y;
        this.type = type;
        this.style = style;
        this.strokeWidth = strokeWidth;
        this.rgb = rgb;
    }

    /**
     * Mutates this object, so a caller holding an earlier result sees it change.
     */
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
}
