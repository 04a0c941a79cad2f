/*
 * Holds previous and current mode and mask values as plain int fields.
 */
package com.garlerel.homeye;

public class ViewMode 
{
	int PrevMode;
    int CurMode;
    int PrevMask;
    int CurMask;
}
