/*
 * Finds points on a circle for the dial drawing, with angles in degrees measured clockwise from
 * the positive x axis in screen coordinates, where y grows downward. The five-argument overload
 * adds a start angle to the arc angle, wraps the sum below 360, and delegates to the four-argument
 * version.
 */
package com.pelsavio.xfj.device.control.kt.view;

import android.graphics.PointF;

public class ChartUtils {
    /**
     * Each quadrant is reduced to an acute reference angle with the signs set per branch, and
     * exact 90, 180 and 270 are set directly. Example: 135 gives a reference of 45, so x = cirX −
     * r·cos45 and y = cirY + r·sin45, which is down-left on screen.
     */
    public static PointF calcArcEndPointXY(float cirX, float cirY, float cirR, float arcAngle) {
        float endPointX = 0;
        float endPointY = 0;
        float posX = cirX;
        float posY = cirY;

        float a =  (float) (arcAngle * Math.PI / 180);
        if (arcAngle < 90) {
            endPointX = posX + cirR * (float) Math.cos(a);
            endPointY = posY + cirR * (float) Math.sin(a);
        } else if (arcAngle == 90) {
            endPointX = cirX;
            endPointY = cirY + cirR;
        } else if (arcAngle > 90 && arcAngle < 180) {
            a = (float) ((180 - arcAngle) * Math.PI / 180);
            endPointX = posX - cirR * (float) Math.cos(a);
            endPointY = posY + cirR * (float) Math.sin(a);
        } else if (arcAngle == 180) {
            endPointX = cirX - cirR;
            endPointY = cirY;
        } else if (arcAngle > 180 && arcAngle < 270) {
            a = (float) ((arcAngle-180) * Math.PI / 180);
            endPointX = posX - cirR * (float) Math.cos(a);
            endPointY = posY - cirR * (float) Math.sin(a);
        } else if (arcAngle == 270) {
            endPointX = cirX;
            endPointY = cirY - cirR;
        } else {
            a = (float) ((360 - arcAngle) * Math.PI / 180);
            endPointX = posX + cirR * (float) Math.cos(a);
            endPointY = posY - cirR * (float) Math.sin(a);
        }
        return new PointF(endPointX,endPointY);
    }

    /**
     * 在半径为cirR，原点（即0度圆心位置）为cirX,cirY的圆上，求在指定起点startAngle下指定弧长代表弧度的点（终点）的坐标点（绘制路径）
     * @param cirX x轴圆心
     * @param cirY y轴圆心
     * @param cirR 半径
     * @param arcAngle 需要绘制的弧度
     * @param startAngle 起点弧度
     * @return 输出结果（终点x,终点y）的PointF类型
     */
    public static PointF calcArcEndPointXY(float cirX, float cirY, float cirR, float arcAngle, float startAngle){
        // The wrap applies only when the sum is 360 or more. For example, arc 120 plus start 270
        // is 390, which becomes 30. A negative sum passes through unchanged.
        float calStartAngle = arcAngle + startAngle;
        if (calStartAngle>=360){
            calStartAngle = calStartAngle%360;
        }
        return calcArcEndPointXY(cirX,cirY,cirR,calStartAngle);
    }
}
