package com.valtator.aipen.sdk.bean;

import java.io.Serializable;

/**
 * <p>
 * 笔迹对象
 * </p>
 */
public class NQDot implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized dots readable across builds; changing it breaks
     * that.
     */
    public static final long serialVersionUID = 8829975621220483374L;

    public long bookNum;//本子号
    public int page;    //页号
    public int x;            //x坐标
    public int y;            //y坐标
    public int type;        //笔迹类型  0=微浮笔迹数据，1=down笔迹数据，2=move笔迹数据，3=up笔迹数据，4=开始书写（模拟）, 5=结束书写（模拟）
    public int book_width;
    public int book_height;
    public long time_stamp;

}
