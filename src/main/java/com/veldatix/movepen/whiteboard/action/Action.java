/*
 * Base for a drawing action with start and stop points, stroke size and color; subclasses
 * implement moves and drawing, while the start and end hooks do nothing by default.
 */
package com.veldatix.movepen.whiteboard.action;

import android.graphics.Canvas;

public abstract class Action {
    protected float startX;
    protected float startY;
    protected float stopX;
    protected float stopY;
    protected float size;
    protected int color = 0xff000000;

    /**
     * Stop begins equal to start, giving a zero-length action.
     */
    Action(float x, float y,int color,float size){
        this.startX=x;
        this.startY=y;
        this.stopX=x;
        this.stopY=y;
        this.color=color;
        this.size=size;
    }

    public boolean isSequentialAction(){
        return false;
    }

    public void onStart(Canvas canvas){

    }
    public   abstract void onMove(float x, float y);

    public   void onEnd(float x, float y) {

    }

    public   abstract void onDraw(Canvas canvas);

}
