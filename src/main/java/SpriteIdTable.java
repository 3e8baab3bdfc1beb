/**
 * Holds constant short tables: thirteen 48-entry tables, idTableA to idTableM, and shorter ones,
 * idTableN to idTableAe, each of which one named constant at the end refers to.
 */
public interface SpriteIdTable
{
	/**
	 * Each 48-entry table reads as 24 aligned pairs, and where -1 appears it fills both slots of a
	 * pair.
	 */
	public static final short[] idTableA=
		{
			194,195,192,193,202,203,202,203,-1,-1,
			196,197,196,197,182,183,198,199,190,191,
			188,189,186,187,200,201,184,185,170,171,
			168,169,172,173,174,175,178,179,176,177,
			-1,-1,-1,-1,-1,-1,180,181
		};
	public static final short[] idTableB=
		{
			41,42,38,39,41,42,41,42,-1,-1,
			41,42,41,42,41,42,38,39,41,42,
			41,42,41,42,38,39,41,42,41,42,
			41,42,41,42,41,42,-1,-1,-1,-1,
			-1,-1,41,42,-1,-1,-1,-1
		};
	public static final short[] idTableC=
		{
			339,340,314,315,349,350,349,350,-1,-1,
			341,342,341,342,325,326,316,317,302,303,
			333,334,337,338,310,311,329,330,347,348,
			345,346,318,319,312,313,322,323,320,321,
			-1,-1,307,306,339,340,-1,-1
		};
	public static final short[] idTableD=
		{
			-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
			-1,-1,-1,-1,-1,-1,-1,-1,300,301,
			331,332,335,336,308,309,327,328,-1,-1,
			343,344,-1,-1,-1,-1,-1,-1,-1,-1,
			-1,-1,-1,-1,-1,-1,-1,-1
		}; 
	public static final short[] idTableE=
		{
			279,280,279,280,295,296,293,294,-1,-1,
			283,284,281,282,275,276,285,286,291,292,
			291,292,291,292,291,292,291,292,-1,-1,
			291,292,269,270,269,270,273,274,271,272,
			-1,-1,-1,-1,289,290,-1,-1
		}; 
	public static final short[] idTableF=
		{
			379,380,365,366,385,386,386,385,-1,-1,
			381,382,381,382,375,376,365,366,357,358,
			359,360,361,362,363,364,377,378,-1,-1,
			361,362,367,368,369,370,373,374,371,372,
			-1,-1,383,384,379,380,380,379
		}; 
	public static final short[] idTableG=
		{
			244,245,244,245,252,253,252,253,-1,-1,
			-1,-1,-1,-1,244,245,244,245,248,249,
			248,249,248,249,248,249,248,249,-1,-1,
			248,249,242,243,242,243,240,241,238,239,
			246,247,-1,-1,-1,-1,-1,-1
		};
	
	
	/**
	 * Matches idTableG except at positions 18–27 and 30–31, as idTableK also does, while idTableM
	 * differs from idTableG at positions 2–3 as well.
	 */
	public static final short[] idTableH=
		{
			244,245,244,245,252,253,252,253,-1,-1,
			-1,-1,-1,-1,244,245,244,245,228,229,
			228,229,228,229,228,229,228,229,-1,-1,
			230,231,242,243,242,243,240,241,238,239,
			246,247,-1,-1,-1,-1,-1,-1
		};
	
	
	public static final short[] idTableI=
		{
			208,209,208,209,212,213,212,213,-1,-1,
			-1,-1,-1,-1,-1,-1,208,209,204,205,
			204,205,204,205,204,205,204,205,-1,-1,
			-1,-1,206,207,206,207,-1,-1,-1,-1,
			210,211,-1,-1,-1,-1,-1,-1
		};
	
	
	public static final short[] idTableJ=
		{
			222,223,222,223,226,227,226,227,-1,-1,
			-1,-1,-1,-1,-1,-1,222,223,216,217,
			216,217,216,217,216,217,216,217,-1,-1,
			218,219,220,221,220,221,-1,-1,-1,-1,
			224,225,-1,-1,-1,-1,-1,-1
		};
	
	
	public static final short[] idTableK=
		{
			244,245,244,245,252,253,252,253,-1,-1,
			-1,-1,-1,-1,244,245,244,245,250,251,
			250,251,250,251,250,251,250,251,-1,-1,
			250,251,242,243,242,243,240,241,238,239,
			246,247,-1,-1,-1,-1,-1,-1
		};
	
	
	public static final short[] idTableL=
		{
			258,259,258,259,264,265,264,265,-1,-1,
			-1,-1,-1,-1,-1,-1,258,259,262,263,
			262,263,262,263,262,263,262,263,-1,-1,
			262,263,256,257,256,257,-1,-1,-1,-1,
			260,261,-1,-1,-1,-1,-1,-1
		};
	
	
	public static final short[] idTableM=
		{
			244,245,-1,-1,252,253,252,253,-1,-1,
			-1,-1,-1,-1,244,245,244,245,234,235,
			234,235,234,235,232,233,232,233,-1,-1,
			232,233,242,243,242,243,240,241,238,239,
			246,247,-1,-1,-1,-1,-1,-1
		};	

	/**
	 * Six entries each, like the other tables up to idTableX, and some values repeat within one
	 * table.
	 */
	public static final short[] idTableN=
		{
			124,131,131,123,122,130
		};		
	
	public static final short[] idTableO=
		{
			127,129,129,126,125,128
		};		
	
	public static final short[] idTableP=
		{
			119,121,121,118,117,120
		};	
	
	public static final short[] idTableQ=
		{
			141,145,145,139,137,143
		};
	
	public static final short[] idTableR=
		{
			142,146,146,140,138,144
		};		
	
	public static final short[] idTableS=
		{
			112,116,112,115,113,114
		};		
	
	public static final short[] idTableT=
		{
			14,12,13,13,13,13
		};	
	
	public static final short[] idTableU=
		{
			97,99,98,97,97,97
		};
	
	public static final short[] idTableV=
		{
			111,109,109,110,111,111
		};
	
	public static final short[] idTableW=
		{
			279,289,289,291,279,279
		};
	
	public static final short[] idTableX=
		{
			280,290,290,292,280,280
		};		

	/**
	 * Three entries, all of them -1.
	 */
	public static final short[] idTableY=
		{
			-1,-1,-1
		};	
	
	public static final short[] idTableZ=
		{
			80,-1,-1
		};		

	/**
	 * The two-entry tables idTableAa to idTableAe hold consecutive values.
	 */
	public static final short[] idTableAa=
		{
			21,22
		};	
	
	public static final short[] idTableAb=
		{
			23,24
		};	

	
	public static final short[] idTableAc=
		{
			27,28
		};
	
	public static final short[] idTableAd=
		{
			29,30
		};

	public static final short[] idTableAe=
		{
			25,26
		};
	
	
	/**
	 * Each named constant refers to the same array object as its table, not a copy, and elements
	 * of a final array can still be assigned, so a write through either name shows through both.
	 */
	public static final short[] SPIKE_SEQUENCE = idTableN;
	public static final short[] BLADE_SEQUENCE = idTableO;
	public static final short[] HAMMER_SEQUENCE = idTableP;
	public static final short[] FLAME_SEQUENCE = idTableQ;
	public static final short[] CRUSHER_SEQUENCE = idTableR;
	public static final short[] SNAP_SEQUENCE = idTableS;
	public static final short[] DROP_BLOCK_SEQUENCE = idTableT;
	public static final short[] DROP_LEDGE_SEQUENCE = idTableU;
	public static final short[] WALL_SEQUENCE = idTableV;
	public static final short[] LEFT_THROWER_SEQUENCE = idTableW;
	public static final short[] RIGHT_THROWER_SEQUENCE = idTableX;
	public static final short[] PICKUP_FRAMES = idTableY;
	public static final short[] CHEST_FRAMES = idTableZ;
	public static final short[] SPARK_FRAMES = idTableAa;
	public static final short[] CHIP_FRAMES = idTableAb;
	public static final short[] CHUNK_FRAMES = idTableAc;
	public static final short[] DUST_FRAMES = idTableAd;
	public static final short[] DEBRIS_FRAMES = idTableAe;
}
