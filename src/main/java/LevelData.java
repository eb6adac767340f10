/**
 * The single-entry outer arrays, such as mode, flag, count and rects, share one first index, so
 * keep their lengths equal when adding an entry.
 */
public class LevelData
{
	//Global
	public int[][] sizes =
	{
		{ 44, 14},
		{ 46, 36},
		{ 32, 36},
		{ 23, 26},
		{ 28,  9},
		{ 28, 22},
	};
	
	public int[] offsets =
	{
		0, 122, 108,
	};
	
	public int[] mode =
	{
		  7,
	};
	
	public int[] flag =
	{
		  1,
	};
	
	public int[][][] frames =
	{
		{
			{ 0,109,132 },
			{ 0,109,146 },
			{ 0,109,160 },
			{ 1,230,139 },
			{ 2,569,136 },
			{ 2,603,136 },
			{ 2,637,136 },
		},
	};
	
	public int[][][] hitboxes =
	{
		{
			{ 5,278,123 },
		},
	};
	
	/**
	 * Equals the five rows of rects.
	 */
	public int[] count =
	{
		  5,
	};
	
	public int[] index =
	{
		  1,
	};
	
	public int[][][] rects =
	{
		{
			{ 109,132,44,42 },
			{ 231,139,44,35 },
			{ 571,136,28,36 },
			{ 605,136,28,36 },
			{ 639,136,28,36 },
		},
	};
	
	public int[][][] bounds =
	{
		{
			{ 279,123,26,22 },
		},
	};
	
	public int[] layer =
	{
		  2,
	};
	
	public int[] state =
	{
		  3,
	};
	
	public int[][][] points =
	{
		{
			{  82,396 },
			{ 620,797 },
		},
	};
	
	/**
	 * Each pair has start below end, and pairs run in ascending order.
	 */
	public int[][][] ranges =
	{
		{
			{ 120,200 },
			{ 249,332 },
			{ 620,745 },
		},
	};
	
	public int scale = 1;
	
	public int[][][] positions =
	{
		{
			{ 410,598 },
		},
	};
	
	public int[][] limit =
	{
		{ 87 },
	};
}
