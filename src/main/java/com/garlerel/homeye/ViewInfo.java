/*
 * Turns a numbered screen-split mode into pixel rectangles for a grid of view panes. setViewInfo
 * stores the target area and origin, then calls one layout method that sets the lattice size, pane
 * count, flag, orientation and a table of cells in lattice units. generateRect scales that table
 * into rcList. These fields describe only the most recently applied mode. A binary gcd helper sits
 * alongside the layout code.
 */
package com.garlerel.homeye;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ViewInfo 
{
	/**
	 * Scales each cell's lattice coordinates by the pixel size of one lattice unit, then adds the
	 * origin. For example, maxWidth 800, maxHeight 600 and a 2 by 2 lattice give units of 400 by
	 * 300, so cell {1,0,2,1} with origin (10,20) becomes Rect(410,20,810,320). _cells must hold at
	 * least nRects rows of four values, or indexing throws.
	 */
	void generateRect(int[][] _cells)
	{
		// Integer division truncates, so leftover pixels stay unused: a width of 1001 over 2
		// columns gives 500-pixel units and a right edge at 1000.
		int nX = maxWidth/x_size;
		int nY = maxHeight/y_size;
		
        rcList.clear();
        
        int stxX = 0;
        int stxY = 0;
        
        for (int i = 0; i < nRects; i++) {
        	// The origin offset is applied only when there is more than one pane; a single pane is
        	// placed at 0,0 whatever startX and startY are.
        	if(nRects > 1){
        		stxX = startX;
        		stxY = startY;
        	}
            Rect rect = new Rect(_cells[i][LEFT]*nX + stxX, 
            					_cells[i][TOP]*nY + stxY, 
            					_cells[i][RIGHT]*nX + stxX, 
            					_cells[i][BOTTOM]*nY + stxY );
            rcList.add(rect);
        }
	}
	
	/**
	 * Logs one short rectangle string per pane at info level under the tag ViewInfo.
	 */
	public void toLog()
	{
		for(int i = 0; i < nRects; i++){
			Log.i("ViewInfo", rcList.get(i).toShortString());
		}
    }
	
	private void setViewSingle()
	{
		nRects = 1;
		flags  = VITF_LATTICE;
		x_size = 1;
		y_size = 1;
		orientation = HOR_VERT;
		// Each row is {left, top, right, bottom} in lattice units, read through the LEFT, TOP,
		// RIGHT and BOTTOM indexes; here one cell covers the whole 1 by 1 lattice.
		int[][] _cells = {
						{0,0,1,1}	//1
						};
		generateRect(_cells);
	}
	
	private void setViewDual()
	{
		nRects = 2;
		flags  = VITF_LATTICE;
		x_size = 1;
		y_size = 2;
		orientation = VERTICAL;
		int[][] _cells = {
						{0,0,1,1},	//1
						{0,1,1,2}	//2
						};
		generateRect(_cells);
	}
	
	private void setViewDual_H()
	{
		nRects = 2;
		flags  = VITF_LATTICE;
		x_size = 2;
		y_size = 1;
		orientation = HORIZONTAL;
		int[][] _cells = {
						{0,0,1,1},	//1
						{1,0,2,1}	//2
						};
		generateRect(_cells);
	}
	
	private void setView3L()
	{
		nRects = 3;
		flags  = VITF_LATTICE;
		x_size = 2;
		y_size = 2;
		orientation = VERTICAL;
		// The top pane spans both columns of the first row, and the second row is split into two
		// panes.
		int[][] _cells = {
						{0,0,2,1},		//1
						{0,1,1,2},		//2
						{1,1,2,2}	    //3
						};
		generateRect(_cells);
	}
	
	private void setView3H()
	{
		nRects = 3;
		flags  = VITF_LATTICE;
		x_size = 2;
		y_size = 2;
		orientation = HORIZONTAL;
		int[][] _cells = {
						{0,0,1,2},		//1
						{1,0,2,1},		//2
						{1,1,2,2}	    //3
						};
		generateRect(_cells);
	}
	
	private void setViewQuad()
	{
		nRects = 4;
		flags  = VITF_LATTICE;
		x_size = 2;
		y_size = 2;
		orientation = HORIZONTAL;
		int[][] _cells = {
						{0,0,1,1},		//1
						{1,0,2,1},		//2
						{0,1,1,2}, 		//3
						{1,1,2,2}		//4
							};
		generateRect(_cells);
	}
	
	private void setView_5()
	{
		nRects = 5;
		flags  = VITF_BIGIMAGE;
		x_size = 2;
		y_size = 4;
		orientation = VERTICAL;
		int[][] _cells = {
							{0,2,2,2},		//1
							{0,2,1,3},		//2
							{1,2,2,3}, 		//3
							{2,2,3,3},		//4
							{3,2,4,3}		//5
							};
		generateRect(_cells);
	}
	private void setView_6()
	{
		nRects = 6;
		flags  = VITF_BIGIMAGE;
		x_size = 3;
		y_size = 3;
		orientation = HORIZONTAL;
		int[][] _cells = {
							{0,0,2,2},		//1
							{2,0,3,1},		//2
							{2,1,3,2}, 		//3
							
							{0,2,1,3},		//4
							{1,2,2,3},		//5
							{2,2,3,3}		//6
							};
		generateRect(_cells);
	}
	private void setView_8()
	{
		nRects = 8;
		flags  = VITF_BIGIMAGE;
		x_size = 4;
		y_size = 4;
		orientation = HORIZONTAL;
		// Pane 1 covers a 3 by 3 block in the top left; the other seven unit cells run down the
		// right column and across the bottom row.
		int[][] _cells = {
							{0,0,3,3},		 //1
							{3,0,4,1},		//2
							{3,1,4,2}, 		  //3
							{3,2,4,3},		//4
							{0,3,1,4},		 //5
							{1,3,2,4}, 		//6
							{2,3,3,4},		//7
							{3,3,4,4}		//8
							};
		generateRect(_cells);
	}
	
	private void setView_9()
	{
		nRects = 9;
		flags  = VITF_LATTICE;
		x_size = 3;
		y_size = 3;
		orientation = HORIZONTAL;
		int[][] _cells = {
							{0,0,1,1},		//1
							{1,0,2,1},		//2
							{2,0,3,1}, 	//3
							{0,1,1,2},		//4
							{1,1,2,2},		//5
							{2,1,3,2},		 //6
							{0,2,1,3},		//7
							{1,2,2,3},		 //8
							{2,2,3,3}		//9
							};
		generateRect(_cells);
	}
	
	private void setView_10()
	{
		nRects = 10;
		flags  = VITF_BIGIMAGE;
		x_size = 4;
		y_size = 4;
		orientation = HORIZONTAL;
		int[][] _cells = {
							{0,0,2,2},		//1
							{2,0,4,2},		//2
							{0,2,1,3}, 	    //3
							{1,2,2,3},		//4		
							{2,2,3,3},		//5
							{3,2,4,3},		//6	
							{0,3,1,4},		//7
							{1,3,2,4}, 		//8
							{2,3,3,4},		//9
							{3,3,4,4}		//10
							};
		generateRect(_cells);
	}
	
	private void setView_13()
	{
		nRects = 13;
		flags  = VITF_BIGIMAGE;
		x_size = 4;
		y_size = 4;
		orientation = HORIZONTAL;
		int[][] _cells = {
							{0,0,2,2},		//1
							{2,0,3,1},		//2
							{3,0,4,1},		  //3
							{2,1,3,2},		//4	
							{3,1,4,2},		//5
							{0,2,1,3},		//6	
							{1,2,2,3},		//7
							{2,2,3,3},		//8
							{3,2,4,3},		//9	
							{0,3,1,4},		//10
							{1,3,2,4}, 		//11
							{2,3,3,4},		//12
							{3,3,4,4}		//13
							};
		generateRect(_cells);
	}
	
	private void setView_16()
	{
		nRects = 16;
		flags = VITF_LATTICE;
		x_size = 4;
		y_size = 4;
		orientation = HORIZONTAL;
		int[][] _cells = {
							{0,0,1,1},		//1
							{1,0,2,1},		//2
							{2,0,3,1}, 		//3
							{3,0,4,1},		//4		
							{0,1,1,2},		//5
							{1,1,2,2},		//6		
							{2,1,3,2},		//7
							{3,1,4,2},		//8
							{0,2,1,3}, 	   //9
							{1,2,2,3},		//10	
							{2,2,3,3},		//11
							{3,2,4,3},		//12	
							{0,3,1,4},		//13
							{1,3,2,4}, 		//14
							{2,3,3,4},		//15
							{3,3,4,4}		//16
							};
		generateRect(_cells);
	}
	
	/**
	 * Binary (Stein) greatest common divisor that uses shifts and subtraction instead of division.
	 * For gcd(12, 18), both values are halved once to 6 and 9 with shift 1, and u is reduced to 3.
	 * The loop then brings v to 0 with u at 3, and the result is 3 shifted left once, giving 6.
	 */
	static public int gcd(int u, int v) 
	{
		int shift;

		// GCD(0,v) == v; GCD(u,0) == u, GCD(0,0) == 0
		if (u == 0 || v == 0)
			return (u | v);

		// Let shift := lg K, where K is the greatest power of 2
		// dividing both u and v.
		for (shift = 0; ((u | v) & 1) == 0; ++shift)
		{
			u >>= 1;
			v >>= 1;
		}

		while ((u & 1) == 0)
			u >>= 1;

		// From here on, u is always odd.
		do {
			// remove all factors of 2 in v -- they are not common
			// note: v is not zero, so while will terminate
			while ((v & 1) == 0)
				v >>= 1;

			// Now u and v are both odd. Swap if necessary so u <= v,
			// then set v = v - u (which is even).
			if (u < v)
			{
				v -= u;
			} 
			else
			{
				int diff = u - v;
				u = v;
				v = diff;
			}
			v >>= 1;
		} while (v != 0);

		return u << shift;
	}
	
	/**
	 * Stores the area and origin before dispatching, because every layout method reads them
	 * through generateRect. An unrecognised mode falls to the default branch, which keeps nRects,
	 * flags and rcList from the previous call while viewMode records the new value.
	 */
	public void setViewInfo(int _viewMode, int _x, int _y, int _maxWidth, int _maxHeight)
	{
		viewMode = _viewMode;
		
		maxWidth = _maxWidth;
		maxHeight = _maxHeight;
		startX = _x;
		startY = _y;
		
		switch(viewMode)
		{
		case view_single:
			setViewSingle();
			break;
		case view_dual:
			setViewDual();
			break;
		case view_dual_h:
			setViewDual_H();
			break;
		case view_3L:
			setView3L();
			break;
		case view_3H:
			setView3H();
			break;
		case view_quad:
			setViewQuad();
			break;		
		case view_6 :
			setView_6();
			break;
		case view_8 :
			setView_8();
			break;
		case view_9 :
			setView_9();
			break;
		case view_10 :
			setView_10();
			break;
		case view_13 :
			setView_13();
			break;
		case view_16 :
			setView_16();
			break;
		default:
			break;
		}
	}

     /**
      * Mode numbers accepted by setViewInfo; each one selects a fixed layout.
      */
     public final static int view_single 	= 0;
     public final static int view_dual 		= 1;
     public final static int view_dual_h 	= 2;
     public final static int view_3L 		= 3;
     public final static int view_3H	 	= 4;
     public final static int view_quad 		= 5;
     public final static int view_6 			= 6;
     public final static int view_8 			= 7;
     public final static int view_9 			= 8;
     public final static int view_10 		= 9;
     public final static int view_13 		= 10;
     public final static int view_16 		= 11;
     
     int viewMode;
     public int maxWidth;
     public int maxHeight;
     /**
      * Pixel offset added to every rectangle edge when a layout has more than one pane.
      */
     public int startX;
     public int startY;
     int orientation = 1;
     
     static final int HORIZONTAL = 1;
     static final int VERTICAL = 2;
     static final int HOR_VERT = 3;
     
     static final int LEFT = 0;
     static final int TOP = 1;
     static final int RIGHT = 2;
     static final int BOTTOM = 3;
     
     /**
      * Number of lattice columns and rows that the current layout divides the area into.
      */
     int x_size;
     int y_size;
     
     int nRects;
     int flags;
     /**
      * Rectangles from the last generateRect call, in the same order as the cell table rows.
      */
     List<Rect> rcList = new ArrayList<Rect>();
     
     static final int VITF_LATTICE		= 0x01;
     static final int VITF_BIGIMAGE		= 0x02;
}
