/*
 * Holds the left, top, right and bottom edges of a bounding box as public ints.
 */
package app.engine3;

// 包围框
public final class Box
{
	public int left;
	public int top;
	public int right;
	public int bottom;
}
