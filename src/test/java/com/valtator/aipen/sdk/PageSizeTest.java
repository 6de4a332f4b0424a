package com.valtator.aipen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valtator.aipen.sdk.bean.PageSize;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

/** Page sizes, and the stroke rules of checkDot that live dots pass. */
public class PageSizeTest extends PenTestBase {

    @Before
    public void listen() {
        sdk.setDotListener(dotListener);
    }

    void pen(byte[]... records) {
        sdk.parseByLocalLib(concat(records), NQPenSDK.PROTOCOL_P10, false);
    }

    @Test
    public void pageSizesShapeTheDots() {
        sdk.addPageSizeByPaperSize(148, 210, 3, 0, 10);
        PageSize a5 = sdk.getPageSizeByBookNum(3);
        assertEquals(Arrays.asList(1748, 2480, 0, 10), Arrays.asList(a5.width, a5.height, a5.pageFrom, a5.pageTo));
        sdk.addPageSize(0, 1500, 4, 1, 5);
        sdk.addPageSize(1000, 1500, 4, 6, 5);
        sdk.addPageSizeByPaperSize(148, 210, 4, -1, 5);
        assertEquals(1, sdk.pageSizeList.size());

        pen(dot(0, 100, 480, 4), dot(2, 0, 0, 4));
        // a later size for the same book replaces the first
        sdk.addPageSize(1000, 1500, 3, 2, 6);
        assertEquals(1000, sdk.getPageSizeByBookNum(3).width);
        pen(dot(0, 100, 500, 4), dot(2, 0, 0, 4), dot(0, 1001, 10, 4), dot(0, 5, 5, 8));
        sdk.setCoordinateOrigin(NQPenSDK.ORIGIN_POSITION.LEFT_BOTTOM);
        pen(dot(2, 0, 0, 8), dot(0, 100, 500, 4), dot(2, 0, 0, 4));
        sdk.setCoordinateOrigin(NQPenSDK.ORIGIN_POSITION.LEFT_TOP);
        sdk.removePageSize(3);
        assertNull(sdk.getPageSizeByBookNum(3));
        pen(dot(0, 100, 500, 4));
        assertEquals(Arrays.asList("0 100,2000 p4 b3", "2 100,2000 p4 b3", "0 100,1000 p3 b3", "2 100,1000 p3 b3",
                "0 5,2286 p8 b1", "2 5,2286 p8 b1", "0 100,500 p3 b3", "2 100,500 p3 b3", "0 100,1791 p4 b1"),
                dots);
        assertEquals("[dot error 118]", events.toString());
    }

    @Test
    public void strokeRules() {
        // a jump of more than 350 dots is dropped; a down without the last stroke's up closes it
        pen(dot(0, 100, 100, 1), dot(1, 600, 100, 1), dot(1, 110, 110, 1), dot(0, 300, 300, 1));
        // an up on another page than its stroke keeps the stroke's page
        pen(dot(2, 0, 0, 2));
        assertEquals(Arrays.asList("0 100,2191 p1 b1", "1 110,2181 p1 b1", "2 110,2181 p1 b1", "0 300,1991 p1 b1",
                "2 300,1991 p1 b1"), dots);
        assertEquals("[dot error 120, dot error 119, dot error 121]", events.toString());
        // each dot stays as the listener was given it
        assertEquals(dots, liveDots.stream().map(PenTestBase::text).collect(Collectors.toList()));
    }
}
