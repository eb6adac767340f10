/**
 * The single-entry outer arrays, such as propCount, farPropCount, barrierCount and barriers, share
 * one first index, so keep their lengths equal when adding an entry.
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
	
	public int[] propCount =
	{
		  7,
	};
	
	public int[] farPropCount =
	{
		  1,
	};
	
	public int[][][] props =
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
	
	public int[][][] farProps =
	{
		{
			{ 5,278,123 },
		},
	};
	
	/**
	 * Equals the five rows of barriers.
	 */
	public int[] barrierCount =
	{
		  5,
	};
	
	public int[] farBarrierCount =
	{
		  1,
	};
	
	public int[][][] barriers =
	{
		{
			{ 109,132,44,42 },
			{ 231,139,44,35 },
			{ 571,136,28,36 },
			{ 605,136,28,36 },
			{ 639,136,28,36 },
		},
	};
	
	public int[][][] farBarriers =
	{
		{
			{ 279,123,26,22 },
		},
	};
	
	public int[] lowerZoneCount =
	{
		  2,
	};
	
	public int[] upperZoneCount =
	{
		  3,
	};
	
	public int[][][] lowerZones =
	{
		{
			{  82,396 },
			{ 620,797 },
		},
	};
	
	/**
	 * Each pair has start below end, and pairs run in ascending order.
	 */
	public int[][][] upperZones =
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
