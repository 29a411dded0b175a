/*
 * A Path that can draw each lineTo segment as a wave instead of a straight line. moveTo sets the
 * start point and resets the matrix, and it must come first because lineTo measures from those
 * coordinates. In wave mode, lineTo lays cubic humps along the x axis from the start point. It
 * then rotates the path to the segment's angle and resets the start point and the matrix for the
 * next segment.
 */
package com.veldatix.ebag.ui.hw;

import android.graphics.Matrix;
import android.graphics.Path;

public class WavePath extends Path {
    // 波浪宽度
    float        waveWidth  = 2;
    // X方向上步进长度
    float        waveStep;
    // 当前波浪终点X，Y坐标
    float        pathX, pathY = 0;
    // 控制点X，Y坐标
    float        ctrlX1, ctrlY1, ctrlX2, ctrlY2;
    // 当前线段起点X，Y坐标
    float        originX, originY;
    // 变形矩阵
    Matrix       matrix;
    // 圆滑系数，默认2.5
    final float  radius     = 2.5f;

    private void init(){
        // 计算X方向上的步进长度
        waveStep = (float) (waveWidth * radius);
        matrix   = new Matrix();
    }

    private void reInit( float x, float y ){
        originX = x;
        originY = y;
        matrix.reset();
    }

    private boolean wave = false;

    void isWave( boolean wave ) {
        this.wave = wave;
    }

    public void setWidth( float width ){
        this.waveWidth = width;
        this.waveStep  = (float)( width * radius );
    }

    public WavePath(){
        init();
    }

    public WavePath( Path src ) {
        super( src );
        init();
    }

    @Override
    public void moveTo( float x, float y ){
        super.moveTo( x, y );
        // The end and control points all start at the move point, since lineTo takes its angle and
        // length from ctrlX1 and ctrlY1.
        pathX = ctrlX2 = ctrlX1 = x;
        pathY = ctrlY2 = ctrlY1 = y;
        reInit( x, y );
    }

    @Override
    public void lineTo( float x, float y ) {
        // With wave off the segment is a plain line. Otherwise the segment is built along the x
        // axis and rotated onto its real direction; a target straight to the left gives 180
        // degrees.
        if ( !wave ) {
            super.lineTo( x, y );
            return;
        }

        // 斜线与x轴的夹角(正无穷到负无穷，负数时比例按180度旋转之后再计算)
        double rotateDegree = ( x > ctrlX1 ) ? Math.toDegrees(  Math.atan(  ( y - ctrlY1 ) / ( x - ctrlX1 )  ) ) : Math.toDegrees( Math.PI - Math.atan(  ( y - ctrlY1 ) / ( ctrlX1 - x )  )  );

        // 以原始y值（起点）为基准做旋转
        matrix.postRotate( (float) rotateDegree, ctrlX1, ctrlY1 );

        // 原始y值（起点）与目标点之间间距
        float distance = ctrlX1 + (float) Math.sqrt(   ( x - ctrlX1 ) * ( x - ctrlX1 ) + ( y - ctrlY1 )  * ( y - ctrlY1 )  );

        // 以不同圆滑度来确定波浪线
        while ( pathX <= distance ) {
            // Each pass lays one hump with controls waveStep above and below originY, ending back
            // on originY, and moves pathX on by 2.5 steps. With step 5 from x 0, the controls sit
            // at 5 and 7.5 and the hump ends at 12.5. The loop runs while pathX is at most
            // distance, so the last hump can pass it.
            pathX  = ctrlX1 = pathX + waveStep;
            pathY  = ctrlY1 = originY - waveStep * 1;
            pathX  = ctrlX2 = pathX + waveStep * .5f;
            pathY = ctrlY2  = originY + waveStep * 1;

            pathX  = pathX + waveStep;
            pathY = originY;
            super.cubicTo( ctrlX1, ctrlY1, ctrlX2, ctrlY2, pathX, pathY );
        }
        // 将原始波浪线做变换
        super.transform( matrix );
        // After the transform the origin moves to the target and the matrix is reset before the
        // next lineTo.
        reInit( x, y );
    }
}
