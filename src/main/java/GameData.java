/*
 * Holds the static catalogue of a drag-racing game together with the player's saved state, storing
 * physical values as fixed-point longs scaled by FLOAT_ONE. Parts are picked by currentClassIndex
 * plus one slot index per part kind. The per-class table gives an ID at that slot, findIndex turns
 * the ID into a position in the matching ID list, and that position reads the parallel name and
 * physics arrays. setCurrentCarValues and setAICarValues both write their result into the same
 * mass, drag, efficiency, torque-curve and gear fields. Upgrade prices come from
 * computeUpgradePoints and are filled into menu and confirmation text through replace. Player
 * state is kept in record 1 of a record store, which restorePersistentVariables creates before
 * savePersistentVariables can overwrite it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/* GameData holds the tables for all classes and car parts, the values of the
current car, the AI values and the player's saved status (class, parts,
score and options), which are kept in a record store. */


public class GameData{
    /**
     * Fixed-point scale for every long marked FLOAT_ONE: a real value x is stored as x*1000000, so
     * 1.5 becomes 1500000 and 0.42 becomes 420000.
     */
    final static long FLOAT_ONE = 1000000; // 1.0*FLOAT_ONE
    final static long TWO_PI = 6283185; // 2pi*FLOAT_ONE
    final static long V2MIN = 100;

    /**
     * 1320 ft is 402.336 m, stored as 402.336*FLOAT_ONE; getRaceLength returns this for trackType
     * 0 and the 660 ft value, 201.168 m, otherwise.
     */
    final static long CALL_OUT_1320FT = 402336000; // in FLOAT_ONE meters
    final static long CALL_OUT_660FT = 201168000; // in FLOAT_ONE meters

    /**
     * Width of every rpmTable and torqueTable row; numRpmPoints says how many of those columns an
     * engine actually uses.
     */
    final static short MAX_RPM_POINTS = 5;
    /**
     * Width of every gearRatios row; numGears says how many leading ratios are used.
     */
    final static short MAX_NUM_GEARS = 5;

    final static long DIFFERENTIAL_RATIO = 4400000;
    final static long WHEEL_RADIUS = 370000; // meters
    final static long ATMOS_DENSITY = 1290000; // kg/m*m*m

    // a number between 0 and FLOAT_ONE
    static final long BASE_EFFICIENCY1 = 900000;
    /**
     * BASE_EFFICIENCY1 is the fixed efficiency of stock classes (classType 0), while
     * BASE_EFFICIENCY2 is the starting efficiency of custom classes, to which transmission,
     * suspension and tire increments are added.
     */
    static final long BASE_EFFICIENCY2 = 700000;
    
        // classType is 0 for stock classes and 1 for custom classes
    static final short numClasses = 6;
    /**
     * A class index (0 Classic to 5 Top Fuel) selects the row of every per-class table in this
     * class: the part tables, the upgrade-point tables, raceResultPoints and the three image
     * arrays of length 6.
     */
    static final String classNames[] = {
	    "Classic", "Stock", "Pro-Stock",
		"Pro-Mod", "Funny Car", "Top Fuel"};
    static final short classIDs[] = {1,2,3,4,5,6}; 
    /**
     * Type 0 classes keep a fixed efficiency and give the AI exactly the player's parts; type 1
     * classes add per-part efficiency increments and let the AI vary its engine, transmission,
     * suspension and tires.
     */
    static final byte classType[] = {0,0,1,1,1,1};
    /**
     * Base price of a class; computeClassUpgradePoints compares it with the summed value of the
     * class and parts the player currently owns.
     */
    static final int classUpgradePoints[] = {0,300,2500,15000,100000,600000}; 

    /**
     * Each row below is padded with -1 up to this width, and counting loops stop at the first -1.
     */
    static final short numClassChassis = 7;
    /**
     * Row per class; each entry is a chassis ID to look up in chassisIDs, and the entry's position
     * in the row is what chassisClassIndex stores.
     */
    static final short classChassis[][] = {
	{1,2,3,4,5,-1,-1},
	{11,12,13,14,15,16,17},
	{21,22,23,24,25,-1,-1},
	{31,32,33,34,35,-1,-1},
	{41,42,43,44,45,-1,-1},
	{51,52,53,54,55,-1,-1}
    };

    static final short numClassEngines = 7;
    static final short classEngines[][] = {
	{1,2,3,4,5,-1,-1},
	{11,12,13,14,15,16,17},
	{21,22,23,24,25,-1,-1},
	{31,32,33,34,35,-1,-1},
	{41,42,43,44,45,-1,-1},
	{51,52,53,54,55,-1,-1}
    };

    static final short numClassTrans = 7;
    /**
     * In the Classic and Stock rows every slot holds ID 1, so each choice names the same
     * transmission while the row length still matches that class's chassis count.
     */
    static final short classTrans[][] = {
	{1,1,1,1,1,-1,-1},
	{1,1,1,1,1,1,1},
	{11,12,13,14,15,-1,-1},
	{11,12,13,14,15,-1,-1},
	{11,12,13,14,15,-1,-1},
	{21,22,23,24,25,-1,-1}
    };

    static final short numClassSusp = 7;
    /**
     * Custom classes offer three suspension slots, so getNumSuspInClass gives 3 for them.
     */
    static final short classSusp[][] = {
	{1,1,1,1,1,-1,-1},
	{1,1,1,1,1,1,1},
	{1,2,3,-1,-1,-1,-1},
	{1,2,3,-1,-1,-1,-1},
	{1,2,3,-1,-1,-1,-1},
	{1,2,3,-1,-1,-1,-1}
    };

    static final short numClassTires = 7;
    /**
     * Funny Car and Top Fuel start at tire ID 5, so their slot 0 maps to position 4 in tireIDs and
     * tireEfficIncr.
     */
    static final short classTires[][] = {
	{1,1,1,1,1,-1,-1},
	{1,1,1,1,1,1,1},
	{1,2,3,4,5,6,7},
	{1,2,3,4,5,6,7},
	{5,6,7,8,-1,-1,-1},
	{5,6,7,8,-1,-1,-1}
    };


    /**
     * Cumulative value of each chassis slot, parallel to classChassis; slot 0 is 0 and -1 marks an
     * absent slot. Moving from slot a to slot b is priced by computeUpgradePoints on the two
     * entries, e.g. Pro-Stock slot 1 to slot 3 costs 2500-800=1700.
     */
    static final int chassisUpgradePoints[][] = {
	{0,50,100,160,220,-1,-1},
	{0,300,620,920,1220,1540,1840},
	{0,800,1600,2500,3600,-1,-1},
	{0,6000,12000,17000,22000,-1,-1},
	{0,40000,80000,110000,150000,-1,-1},
	{0,200000,400000,600000,800000,-1,-1}
    };

    /**
     * Classic and Stock rows are all zero, so engine slot changes there are priced at 0 and add
     * nothing to computeClassUpgradePoints.
     */
    static final int engineUpgradePoints[][] = {
	{0,0,0,0,0,-1,-1},
	{0,0,0,0,0,0,0},
	{0,800,1600,2300,2900,-1,-1},
	{0,6500,11000,16000,20000,-1,-1},
	{0,40000,90000,130000,160000,-1,-1},
	{0,250000,500000,750000,1000000,-1,-1}
    };

    static final int transUpgradePoints[][] = {
	{0,0,0,0,0,-1,-1},
	{0,0,0,0,0,0,0},
	{0,300,600,900,1200,-1,-1},
	{0,2500,5000,7500,10000,-1,-1},
	{0,10000,20000,30000,40000,-1,-1},
	{0,75000,150000,225000,300000,-1,-1}
    };

    static final int suspUpgradePoints[][] = {
	{0,0,0,0,0,-1,-1},
	{0,0,0,0,0,0,0},
	{0,500,1000,-1,-1,-1,-1},
	{0,5000,10000,-1,-1,-1,-1},
	{0,10000,20000,-1,-1,-1,-1},
	{0,150000,300000,-1,-1,-1,-1}
    };

    static final int tireUpgradePoints[][] = {
	{0,0,0,0,0,-1,-1},
	{0,0,0,0,0,0,0},
	{0,120,240,360,500,700,900},
	{0,1000,2000,4000,6000,8000,10000},
	{0,20000,40000,60000,-1,-1,-1},
	{0,200000,400000,600000,-1,-1,-1}
    };


    /**
     * chassisNames, chassisMass, chassisCDrag and chassisArea are parallel to chassisIDs, and all
     * four are read at the position findIndex returns.
     */
    static final short numChassis = 32;
    static final String chassisNames[] = {
	"1932 Ford", "1949 Ford", "1953 Studebaker", "1957 Chevy",
	"1959 Cadillac", "1960 Impala", "1970 Cuda", "1972 Duster",
	    "1973 Trans Am", "1985 Monte Carlo", "1996 Mustang",
	    "1998 Camaro", "Paul Hartwell", "Victor Lanning",
	    "Sam Orwin", "Neil Fenton","IHRA Pro-Stock", "Oscar Brandt", 
	    "Tracy Wolcott", "Ray Dunmore", "Lewis Carrow", "IHRA Pro-Mod",
	    "Nina Holloway", "Dean Prescott",  "Gary Whitfield", "Frank Ellery",
	    "IHRA Funny Car", "Northwind Dragster", "Kyle Benson", 
	    "Terry Maddox","Glen Ashby", "IHRA Dragster"
    }; 
    /**
     * Maps a chassis ID taken from classChassis to the shared position in the chassis arrays, e.g.
     * ID 21 sits at position 12.
     */
    static final short chassisIDs[] = {1,2,3,4,5,
				       11,12,13,14,15,16,17,
				       21,22,23,24,
				       25,31,32,33,34,35,
				       41,42,43,44,
				       45, 51,52,53,54,55}; 
    /**
     * Mass in kg scaled by FLOAT_ONE, e.g. 1500*FLOAT_ONE is 1500 kg.
     */
    static final long chassisMass[] = {
	1500*FLOAT_ONE, 1228*FLOAT_ONE, 1300*FLOAT_ONE, 1400*FLOAT_ONE, 1500*FLOAT_ONE, 1800*FLOAT_ONE,
	1650*FLOAT_ONE, 1400*FLOAT_ONE, 1450*FLOAT_ONE, 1424999936L, 1350*FLOAT_ONE, 1300*FLOAT_ONE,
		1082*FLOAT_ONE, 1082*FLOAT_ONE, 1082*FLOAT_ONE, 1082*FLOAT_ONE, 1082*FLOAT_ONE,
		1182*FLOAT_ONE, 1182*FLOAT_ONE, 1182*FLOAT_ONE, 1182*FLOAT_ONE, 1182*FLOAT_ONE,
		1000*FLOAT_ONE, 1000*FLOAT_ONE, 1000*FLOAT_ONE, 1000*FLOAT_ONE, 1000*FLOAT_ONE,
		800*FLOAT_ONE, 800*FLOAT_ONE, 800*FLOAT_ONE, 800*FLOAT_ONE, 800*FLOAT_ONE
    }; // in kg
    /**
     * Drag coefficient scaled by FLOAT_ONE, e.g. 420000 is 0.42.
     */
    static final long chassisCDrag[] = {
	420000, 450000, 380000, 380000, 380000, 440000, 400000, 380000, 360000,
	    350000, 330000, 340000,
	340000, 330000, 340000, 330000, 330000, 
	380000, 380000, 340000, 350000, 330000,
	340000,330000,320000, 310000,300000,
	340000, 330000,320000,310000,300000
    };
    /**
     * Frontal area scaled by FLOAT_ONE, e.g. 1672200 is 1.6722 square meters; multiplied with the
     * drag coefficient into cda.
     */
    static final long chassisArea[] = {
	1672200, 2136700, 1858000, 1672200, 1672200, 2229600, 2043800, 2043800,
	    2043800, 2043800, 1858000, 1672200, 
	1672200, 1672200,1579300,1579300,1579300,
	2136700, 1672200, 1672200, 1393500, 1393500,
	1672200, 1672200, 1672200, 1579300, 1579300,
	1579300, 1579300, 1579300, 1579300, 1579300
    }; // in FLOAT_ONE square meters


    /**
     * engineNames, numRpmPoints, rpmTable and torqueTable are parallel to engineIDs.
     */
    static final short numEngines = 32;

    final static String engineNames[] = {
	"1932 Ford", "1949 Ford", "1953 Studebaker", "1957 Chevy",
	"1959 Cadillac", "1960 Impala", "1970 Cuda", "1972 Duster", "1973 Trans Am",
	"1985 Monte Carlo", "1996 Mustang", "1998 Camaro", 
	"Custom 1200 HP", "Custom 1300 HP", "Custom 1400 HP", "Custom 1500 HP",
	"Custom 1600 HP", "Custom 1200HP+NO2", "Custom 1300HP+NO2",
	"Custom 1400HP+NO2", "Custom 1500HP+NO2", "Custom 1600HP+NO2",
	"Custom 1800HP", "Custom 1900HP",
	"Custom 2000HP", "Custom 2100HP", "Custom 2200HP",
	"Custom 3000HP", "Custom 3100HP", "Custom 3200HP",
	"Custom 3300HP", "Custom 3400HP"
    };
    
    /**
     * Maps an engine ID from classEngines to the engine position, e.g. ID 31 sits at position 17,
     * the first five-point curve.
     */
    final static short engineIDs[] = {1,2,3,4,5,
				      11,12,13,14,15,16,17,
				      21,22,23,24,25,
				      31,32,33,34,35,
				      41,42,43,44,45,
				      51,52,53,54,55
    };

    /**
     * Number of leading used columns in the engine's rpmTable and torqueTable rows, e.g. position
     * 3 uses 3 points, so its rows end with -1 padding after column 2.
     */
    final static short numRpmPoints[] = {
	4, 4, 4, 3, 4, 4, 3, 3, 3, 3, 3, 4,
	    4,4,4,4,4,
	    5,5,5,5,5,
	    4,4,4,4,4,4,4,4,4,4
    };

    // unused points are -1
    final static long rpmTable[][] = {
	{1000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,11000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,11000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,4000*FLOAT_ONE,10000*FLOAT_ONE,11000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,-1L,-1L},
	{1000*FLOAT_ONE,3000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,11000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,4500*FLOAT_ONE,10000*FLOAT_ONE,-1L,-1L},
	{1000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,-1L,-1L},
	{1000*FLOAT_ONE,4500*FLOAT_ONE,10000*FLOAT_ONE,-1L,-1L},
	{1000*FLOAT_ONE,5000*FLOAT_ONE,11000*FLOAT_ONE,-1L,-1L},
	{1000*FLOAT_ONE,5000*FLOAT_ONE,11000*FLOAT_ONE,-1L,-1L},
	    {1000*FLOAT_ONE,5000*FLOAT_ONE,10000*FLOAT_ONE,11000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	{1000*FLOAT_ONE,3500*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE},
	{1000*FLOAT_ONE,3500*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE},
	    {1000*FLOAT_ONE,3500*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE},
	{1000*FLOAT_ONE,3500*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE},
	    {1000*FLOAT_ONE,3500*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L},
	    {1000*FLOAT_ONE,5500*FLOAT_ONE,11000*FLOAT_ONE,12000*FLOAT_ONE,-1L}
    }; // in RPM*FLOAT_ONE

    /**
     * Torque at the RPM in the same column of rpmTable; position 0 gives 271 N·m at 1000 rpm, 438
     * at 5000, 203 at 10000 and 0 at 11000, so each curve ends at zero torque on its last used
     * point.
     */
    final static long torqueTable[][] = {
	{271*FLOAT_ONE,438*FLOAT_ONE,203*FLOAT_ONE,0,-1L},
	{271*FLOAT_ONE,438*FLOAT_ONE,203*FLOAT_ONE,0,-1L},
	{407*FLOAT_ONE,479*FLOAT_ONE,200*FLOAT_ONE,0,-1L},
	{509*FLOAT_ONE,584*FLOAT_ONE,0,-1L,-1L},
	{678*FLOAT_ONE,702*FLOAT_ONE,678*FLOAT_ONE,0,-1L},
	{475*FLOAT_ONE,571*FLOAT_ONE,237*FLOAT_ONE,0,-1L},
	{509*FLOAT_ONE,613*FLOAT_ONE,0,-1L,-1L},
	{475*FLOAT_ONE,523*FLOAT_ONE,0,-1L,-1L},
	{542*FLOAT_ONE,637*FLOAT_ONE,0,-1L,-1L},
	{542*FLOAT_ONE,637*FLOAT_ONE,0,-1L,-1L},
	{540*FLOAT_ONE,630*FLOAT_ONE,0,-1L,-1L},
	{500*FLOAT_ONE,600*FLOAT_ONE,200*FLOAT_ONE,0,-1L},
	{814*FLOAT_ONE,1356*FLOAT_ONE,271*FLOAT_ONE,0,-1L},
	{881*FLOAT_ONE,1469*FLOAT_ONE,294*FLOAT_ONE,0,-1L},
	{949*FLOAT_ONE,1582*FLOAT_ONE,316*FLOAT_ONE,0,-1L},
	{1017*FLOAT_ONE,1695*FLOAT_ONE,339*FLOAT_ONE,0,-1L},
	{1085*FLOAT_ONE,1808*FLOAT_ONE,362*FLOAT_ONE,0,-1L},
	{1580*FLOAT_ONE,1420*FLOAT_ONE,1500*FLOAT_ONE,440*FLOAT_ONE,0},
	{1710*FLOAT_ONE,1540*FLOAT_ONE,1625*FLOAT_ONE,480*FLOAT_ONE,0},
	{1840*FLOAT_ONE,1660*FLOAT_ONE,1750*FLOAT_ONE,520*FLOAT_ONE,0},
	{1970*FLOAT_ONE,1780*FLOAT_ONE,1875*FLOAT_ONE,560*FLOAT_ONE,0},
	{2100*FLOAT_ONE,1900*FLOAT_ONE,2000*FLOAT_ONE,600*FLOAT_ONE,0},
	{1220*FLOAT_ONE,2000*FLOAT_ONE,949*FLOAT_ONE,0,-1L},
	{1288*FLOAT_ONE,2111*FLOAT_ONE,1002*FLOAT_ONE,0,-1L},
	{1356*FLOAT_ONE,2222*FLOAT_ONE,1055*FLOAT_ONE,0,-1L},
	{1424*FLOAT_ONE,2333*FLOAT_ONE,1107*FLOAT_ONE,0,-1L},
	{1492*FLOAT_ONE,2445*FLOAT_ONE,1160*FLOAT_ONE,0,-1L},
	{1938*FLOAT_ONE, 3230*FLOAT_ONE, 1555*FLOAT_ONE, 0,-1L},
	{2002*FLOAT_ONE, 3338*FLOAT_ONE, 1607*FLOAT_ONE, 0,-1L},
	{2067*FLOAT_ONE, 3445*FLOAT_ONE, 1659*FLOAT_ONE, 0,-1L},
	    {2131*FLOAT_ONE, 3553*FLOAT_ONE, 1711*FLOAT_ONE, 0,-1L},
	    {2196*FLOAT_ONE, 3661*FLOAT_ONE, 1763*FLOAT_ONE, 0,-1L}

    }; // in Newton*meters*FLOAT_ONE


    /**
     * transNames, numGears, efficiencyIncr and gearRatios are parallel to transIDs.
     */
    final static short numTrans = 11;
    final static String transNames[] = {"Standard,", "Einfach",
					"Powershift", "Powershift+",
					"Supershift", "Supershift+",
					"Top-Fuel einfach", "Top-Fuel Powershift",
					"Top-Fuel Powershift+,", "Top-Fuel Supershift",
					"Top-Fuel Supershift+"};
    final static short transIDs[] = {1,11,12,13,14,15,
				     21,22,23,24,25};
    /**
     * Every transmission has 3 gears, so only the first three gearRatios columns are read through
     * ngears.
     */
    final static short numGears[] = {3,3,3,3,3,3,3,3,3,3,3};

    /**
     * Added to BASE_EFFICIENCY2 for custom classes, e.g. ID 13 at position 3 adds 80000 (0.08).
     */
    final static long efficiencyIncr[] = {0,0,40000,80000,110000,140000,
					  0,40000,80000,110000,140000}; 

    /**
     * Ratios scaled by FLOAT_ONE with -1*FLOAT_ONE padding; position 1 gives 2.5, 1.5 and 1.0.
     */
    final static long gearRatios[][] = {
	{4*FLOAT_ONE,2*FLOAT_ONE,FLOAT_ONE,-1*FLOAT_ONE,-1*FLOAT_ONE},
	{5*(FLOAT_ONE/2),3*(FLOAT_ONE/2),FLOAT_ONE,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{5*(FLOAT_ONE/2),3*(FLOAT_ONE/2),FLOAT_ONE,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{5*(FLOAT_ONE/2),3*(FLOAT_ONE/2),FLOAT_ONE,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{5*(FLOAT_ONE/2),3*(FLOAT_ONE/2),FLOAT_ONE,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{5*(FLOAT_ONE/2),3*(FLOAT_ONE/2),FLOAT_ONE,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{3*(FLOAT_ONE/2),FLOAT_ONE,FLOAT_ONE/2,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{3*(FLOAT_ONE/2),FLOAT_ONE,FLOAT_ONE/2,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{3*(FLOAT_ONE/2),FLOAT_ONE,FLOAT_ONE/2,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{3*(FLOAT_ONE/2),FLOAT_ONE,FLOAT_ONE/2,-1L*FLOAT_ONE,-1L*FLOAT_ONE},
	{3*(FLOAT_ONE/2),FLOAT_ONE,FLOAT_ONE/2,-1L*FLOAT_ONE,-1L*FLOAT_ONE}
    }; // unitless


    /**
     * suspNames and suspEfficIncr are parallel to suspIDs; the IDs 1 to 3 happen to equal position
     * plus one.
     */
    final static short numSusp = 3;
    final static String suspNames[] = {"Einfach",
				       "Mittel", "Fortgeschritten"};
    final static short suspIDs[] = {1,2,3};
    /**
     * Added to efficiency for custom classes, e.g. suspension ID 3 adds 60000.
     */
    final static long suspEfficIncr[] = {0,30000,60000};

    final static short numTires = 8;
    final static String tireNames[] = {"Stra\u00dfe", "HP Stra\u00dfe",
				       "Drag", "HP Drag", "Custom 1",
				       "Custom 2", "Custom 3", "Custom 4",
    };
    /**
     * tireNames and tireEfficIncr are parallel to tireIDs.
     */
    final static short tireIDs[] = {1,2,3,4,5,6,7,8};
    /**
     * Added to efficiency for custom classes, e.g. tire ID 8 adds 100000.
     */
    final static long tireEfficIncr[] = {0,20000,40000,60000,70000,
					 80000,90000,100000}; 

    // these relate the max efficiency for burnout per difficulty level
    final static long max_burnout_effic_incr[] = {100000,70000,40000};

    // the number of upgrade points the player is awarded for a race,
    // indexed by class (Classic to Top Fuel), then car
    // (which chassis is driven) then by four values:
    // win and loss against the computer, win and loss against a remote player
    final static int raceResultPoints[][][] = {
	    {{5,1,10,2},{10,2,20,4},{15,3,30,6},{20,4,40,8},{25,5,50,10}}, // Classic
		{{30,6,60,12},{40,8,80,16},{50,10,100,20},{60,12,120,24},{80,16,160,32},{100,20,200,40},{120,24,240,48}}, // Stock 
	{{200,40,500,100},{300,60,750,150},{400,80,1000,200},{500,100,1250,250},{600,120,1500,300}}, 
	{{1500,300,4500,900},{2000,400,6000,1200},{3000,600,9000,1800},{6000,1200,18000,3600},{7500,1500,22500,4500}},
	{{9000,1800,36000,7200},{12000,2400,48000,9600},{18000,3600,72000,14400},{36000,7200,144000,28800},{45000,9000,180000,36000}},
	{{60000,12000,300000,60000},{80000,16000,400000,80000},{120000,24000,600000,120000},{240000,48000,1200000,240000},{300000,60000,1500000,300000}}
    };
	
    // per class, whether a wheelie image exists
    private static final boolean has_wheelie[] = {false,false,false,false,false,false};


    /**
     * One rear view per class, loaded by loadImages from /racecarsback<i>.cus and read through
     * currentClassIndex.
     */
    ByteImage raceCarImageBack[]; // these are the rear car views for
	// when the car is driving at full speed during the race
    ByteImage raceCarImage34[]; // these are the 3/4 front views
    /**
     * Stays null for a class whose has_wheelie entry is false; getRaceCarImageWheelie then returns
     * the rear view instead.
     */
    ByteImage raceCarImageWheelie[]; // if a car does a wheelie, defined here
    /**
     * Both start at -1 in the constructor.
     */
    public int raceCarImageIndex;
    public int raceCarImageCol;
	

    /**
     * Intermediate distances in FLOAT_ONE meters, e.g. 60 ft is 18.288 m, stored as 18288000.
     */
    public final static long CALL_OUT_60FT = 18288000;
    public final static long CALL_OUT_330FT = 100584000;
    public final static long CALL_OUT_1000FT = 304800000;

    /**
     * Speeds 60 and 100 scaled by FLOAT_ONE.
     */
    public final static long CALL_OUT_60MPH = 60000000;
    public final static long CALL_OUT_100MPH = 100000000;

    /**
     * Row chosen by getAIValueIndex: 0-4 are Classic chassis slots, 5-11 Stock chassis slots, and
     * 12-15 the classes Pro-Stock to Top Fuel. Columns form blend pairs for the first and second
     * shift: 0/2 and 1/3 for easy, 4/6 and 5/7 for medium, 8/10 and 9/11 for hard.
     */
    public final static int gameAIRPMs[][] = { // in RPM
	{6750, 3750, 5000, 6570, 5000, 6750, 7250, 9000, 7250, 9000, 9750, 9750},
	{4250, 4250, 5250, 6500, 5250, 6500, 7750, 8500, 7750, 8500, 9250, 9750},
	{4250, 4250, 5250, 6500, 5250, 6500, 8750, 8250, 8750, 8250, 9250, 9750},
	{3500, 4000, 5750, 5000, 5750, 5000,5500, 7000, 5500, 7000, 7250, 7000},
	{3500, 3500, 5250, 5000, 5250, 5000, 6000, 6000, 6000, 6000, 6750, 7250},
	{5000, 4000, 5250, 6750, 5250, 6750, 7250, 8750, 7250, 8750, 9000, 9250},
	{4750, 3500, 5250, 5000, 5250, 5000, 6000, 6000, 6000, 6000, 6750, 7250},
	{4750, 3500, 5500, 5250, 5500, 5250, 6500, 6500, 6500, 6500, 7250, 7500},
	{4750, 3500, 5250, 5000, 5250, 5000, 6000, 6000, 6000, 6000, 6750, 7250},
	{5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7500, 8000},
	{5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7500, 8000},
	{5000, 5000, 6250, 6250, 6250, 6250, 7500, 7500, 7500, 7500, 8250, 8750},
	{5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7750, 7750},
	{5500, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 8000, 8000},
	{5250, 4000, 6000, 6000, 6000, 6000, 7500, 8000, 7500, 8000, 8750, 9250},
	{4500, 4500, 6000, 6000, 6000, 6000, 8250, 8750, 8250, 8750, 9000, 10000}
    };
    /**
     * Shift points for two successive gears, rewritten each round by computeCurrentAIValues after
     * passing through Utils.createFloat.
     */
    public long[] currAIRPMValues; // of length two
    /**
     * Blend of the two reactionTimes entries for this round's difficulty.
     */
    public long currAIReactionTime;
    
    /**
     * Pairs per difficulty: easy blends [1] and [0], medium [3] and [2], hard [5] and [4], with
     * the blend ratio weighting the odd entry.
     */
    public long reactionTimes[] = { 500000, 100000, 300000, 50000,200000,1};

    /**
     * Row into every per-class table; saved and restored with the other player fields.
     */
    int currentClassIndex;
    /**
     * Raised together with upgradePoints in saveResultPoints, but never reduced in the code here;
     * displayIHRAChamp compares it with 10000000.
     */
    long currentScore;
    int numWins;
    int numLosses;
    int numTies;
    /**
     * The bank spent on upgrades; saveResultPoints adds race rewards to it.
     */
    int upgradePoints;
    String playerName;
    String computerName;
    /**
     * These hold a slot in the current class row, not a part ID;
     * classChassis[currentClassIndex][chassisClassIndex] gives the ID, and findIndex maps that ID
     * to the data position.
     */
    int chassisClassIndex;
    int engineClassIndex;
    int transClassIndex;
    int suspClassIndex;
    int tireClassIndex;
    int opponentType; // 0 is single player, 1 is remote player
    int trackType; // 0 is QuarterMile, 1 is EighthMile
    int difficultyLevel; // 0 is easy, 1 is medium, else hard;
    int pendingChoice;
    int pendingUpgradePointChange;
    
    /**
     * Filled by setGameStrings.
     */
    String[] helpTitle, helpString;
    String aboutString;
    String ihraChampString;
    String oneTimeIntroString;

    // the current car parameters
    long mass; // in kg
    long cd; 
    long area; // in FLOAT_ONE square meters
    /**
     * Product of cd and area formed with Utils.mul.
     */
    long cda; // in meters^2
    /**
     * Starts from a base efficiency and, for custom classes, has the transmission, suspension and
     * tire increments added.
     */
    long effic; // efficiency of transmission
    /**
     * Number of valid leading entries in rpmTab and torqueTab.
     */
    short numRpm;
    /**
     * These point at the shared static table rows rather than copies, so writing into them changes
     * the table for every later car.
     */
    long[] rpmTab, torqueTab;
    short ngears;
    long[] gears;
    /**
     * Supplies phoneID, which the persistence record writes and may read back.
     */
    DragGame midlet;
    static boolean isFirstTime; // true when no first-time record existed yet
    boolean isChamp; // whether to show Win Champ string or not
    boolean sendFullStats; // whether the local or remote machine should
        // request opponent to send full stats, or should just send own
        // full stats
    
    int connectionMethod;


    // Loads the saved state, the car images and the game strings.
    public GameData(DragGame midlet) throws Exception{
	// midlet must be set before restorePersistentVariables, which reads and may write
	// midlet.phoneID.
	this.midlet = midlet;	
	currAIReactionTime = 0;
	currAIRPMValues = new long[2];
	sendFullStats = true;
	

	restorePersistentVariables();
	// The three image arrays hold one entry per class and must exist before loadImages fills them
	// by index.
	raceCarImageBack = new ByteImage[6];
	raceCarImage34 = new ByteImage[6];
	raceCarImageWheelie = new ByteImage[6];
		
	// Throws a RuntimeException if any image fails to load, so construction fails as a whole.
	loadImages();

	raceCarImageIndex = -1;
	raceCarImageCol = -1;

	setGameStrings();
    }
	
    /**
     * Overwrites class, bank, names and options with fixed values; part slot indices are untouched
     * and nothing is saved.
     */
    private void setTestValues(){
	currentClassIndex = 0; // classic
	upgradePoints = 500000;
	playerName = "player";
	computerName = "speedy";	    
	opponentType = 0;
	trackType = 0;
	difficultyLevel = 0;

    }

    public String getCurrentClass(){
	return classNames[currentClassIndex];
    }

    public int getCurrentClassType(){
	return classType[currentClassIndex];
    }


    /**
     * Counts the leading non -1 entries in the current class row, e.g. 5 for Classic and 7 for
     * Stock.
     */
    int getNumChassisInClass(){
	int i, count = 0;
	for(i=0;i<numClassChassis&&classChassis[currentClassIndex][i]!=-1;i++)
	    count++;
	return count;
    }

    int getNumEnginesInClass(){
	int i, count = 0;
	for(i=0;i<numClassEngines&&classEngines[currentClassIndex][i]!=-1;i++)
	    count++;
	return count;
    }

    /**
     * Classic's row holds ID 1 five times, so this still returns 5 and not 1.
     */
    int getNumTransInClass(){
	int i, count = 0;
	for(i=0;i<numClassTrans&&classTrans[currentClassIndex][i]!=-1;i++)
	    count++;
	return count;
    }

    /**
     * Returns 3 for each custom class and the chassis count for Classic and Stock.
     */
    int getNumSuspInClass(){
	int i, count = 0;
	for(i=0;i<numClassSusp&&classSusp[currentClassIndex][i]!=-1;i++)
	    count++;
	return count;
    }

    int getNumTiresInClass(){
	int i, count = 0;
	for(i=0;i<numClassTires&&classTires[currentClassIndex][i]!=-1;i++)
	    count++;
	return count;
    }

    // this gives upgrade points needed to get to current value of someItem from
    // desiredValue, or assuming the currentValue is the desiredValue,
    // gives upgrade points gained by downgrading from currentValue to desired value
    public static int computeUpgradePoints(int currentValue, int desiredValue){
	// Paying moves are charged in full and selling moves refund half, e.g. (100, 300) gives 200,
	// while (300, 100) gives -100, truncated toward zero for odd differences.
	if(desiredValue>=currentValue) // needs to pay either way, always >=0
	    return desiredValue - currentValue;

	// if negative, returns 1/2 in ratio
	return (desiredValue - currentValue)/2;
    }	

    public int computeClassUpgradePoints(int index){
	// Compares the worth of the current class plus all five selected part slots with the target
	// class's base price. In Pro-Stock with chassis slot 1 and every other slot 0 the worth is
	// 2500+800=3300, so Pro-Mod costs 15000-3300=11700 and Stock refunds (300-3300)/2=-1500.
	return computeUpgradePoints(classUpgradePoints[currentClassIndex] + chassisUpgradePoints[currentClassIndex][chassisClassIndex] + engineUpgradePoints[currentClassIndex][engineClassIndex] + transUpgradePoints[currentClassIndex][transClassIndex] + suspUpgradePoints[currentClassIndex][suspClassIndex] + tireUpgradePoints[currentClassIndex][tireClassIndex], classUpgradePoints[index]);

    }


    /**
     * Delegates to getCurrentClassTemplate with the chassis tables and the currently selected
     * chassis slot.
     */
    public String[] getCurrentClassChassis(boolean includeCost){
	return getCurrentClassTemplate(numClassChassis, classChassis, 
			     chassisUpgradePoints, chassisClassIndex,
			    chassisNames, chassisIDs, includeCost);
    }

    public String[] getClasses(boolean includeCost){
	int i;
	String str[] = new String[numClasses];
	for(i=0;i<numClasses;i++){
	    // The current class is priced too, and an upgraded car yields a negative number for it,
	    // e.g. Classic with chassis slot 2 gives (0-100)/2=-50.
	    int cost = computeClassUpgradePoints(i);
	    str[i] = includeCost ? classNames[i] + " ("+cost+")" : classNames[i];
	}
	return str;
    }


    public String[] getCurrentClassEngines(boolean includeCost){
	return getCurrentClassTemplate(numClassEngines, classEngines, 
					  engineUpgradePoints, engineClassIndex,
					  engineNames, engineIDs, includeCost);
    }

    public String[] getCurrentClassTransmissions(boolean includeCost){
	return getCurrentClassTemplate(numClassTrans, classTrans, 
			     transUpgradePoints, transClassIndex,
				       transNames, transIDs, includeCost);
    }

    public String[] getCurrentClassSuspensions(boolean includeCost){
	return getCurrentClassTemplate(numClassSusp, classSusp, 
				      suspUpgradePoints, suspClassIndex,
				      suspNames, suspIDs, includeCost);
    }

    public String[] getCurrentClassTires(boolean includeCost){
	return getCurrentClassTemplate(numClassTires, classTires, 
				      tireUpgradePoints, tireClassIndex,
				      tireNames, tireIDs, includeCost);
    }

    /**
     * Builds one menu label per available slot of the current class, with costs taken relative to
     * the slot now selected (upgradePointsIndex). Every class row passed in must hold IDs present
     * in idArray; otherwise findName labels the slot "dummy".
     */
    public String[] getCurrentClassTemplate(int numClassValues, short classValues[][],
				      int upgradePoints[][], int upgradePointsIndex, 
				      String nameArray[], short[] idArray, 
				      boolean includeCost){
	int i,total;
	String str[];
	// The empty loop body only advances i up to the first negative entry or numClassValues, so
	// total is the number of selectable slots.
	for(i=0,total=0;i<numClassValues&&classValues[currentClassIndex][i]>=0;i++);
	total=i;
	str = new String[total];
	for(i=0;i<total;i++){
	    String name = findName(classValues[currentClassIndex][i],
				       idArray, nameArray);
	    if(includeCost){
		// Pro-Stock engines with slot 1 selected (800): slot 3 shows 2300-800=1500, and slot 0
		// shows (0-800)/2=-400.
		int cost = computeUpgradePoints(upgradePoints[currentClassIndex][upgradePointsIndex],
						upgradePoints[currentClassIndex][i]);
		str[i] = name + " ("+cost+")";
	    }
	    else
		str[i] = name;
	}
	return str;
    }

    /**
     * action selects the part kind (2000-2006) and index is the target slot, or the target class
     * for 2006. The name and signed price decide between the upgrade and downgrade wording. An
     * action outside 2000-2006 leaves str null, and replace then returns null.
     */
    public String getConfirmationString(int action, int index){
	String tokens[] = new String[2];
	String str=null;
	int value=0;
	switch(action){
	// 2000 and 2001 price the same chassis table and differ only in wording.
	case 2000: // car
	    tokens[0] = findChassisName(classChassis[currentClassIndex][index]);
	    value = computeUpgradePoints(chassisUpgradePoints[currentClassIndex][chassisClassIndex],
					   chassisUpgradePoints[currentClassIndex][index]);
	    str = (value>=0) ? "Upgrading Ihres Autos auf <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading Ihres Autos auf <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";
	    break;
	case 2001: // chassis
	    tokens[0] = findChassisName(classChassis[currentClassIndex][index]);
	    value = computeUpgradePoints(chassisUpgradePoints[currentClassIndex][chassisClassIndex],
					   chassisUpgradePoints[currentClassIndex][index]);
	    str = (value>=0) ? "Upgrading Ihres Chassis auf <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading Ihres Chassis auf <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";
	    break;
	case 2002: // engine
	    tokens[0] = findEngineName(classEngines[currentClassIndex][index]);
	    value = computeUpgradePoints(engineUpgradePoints[currentClassIndex][engineClassIndex],
					   engineUpgradePoints[currentClassIndex][index]);
	    str = (value>=0) ? "Upgrading Ihres Motors auf <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading Ihres Motors auf <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";
	    break;
	case 2003: // transmission
	    tokens[0] = findTransName(classTrans[currentClassIndex][index]);
	    value = computeUpgradePoints(transUpgradePoints[currentClassIndex][transClassIndex],
					   transUpgradePoints[currentClassIndex][index]);
	    str = (value>=0) ? "Upgrading Ihres Getriebes auf <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading Ihres Getriebes auf <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";	
	    break;
	case 2004: // suspension
	    tokens[0] = findSuspName(classSusp[currentClassIndex][index]);
	    value = computeUpgradePoints(suspUpgradePoints[currentClassIndex][suspClassIndex],
					   suspUpgradePoints[currentClassIndex][index]);
	    str = (value>=0) ? "Upgrading Ihres Aufhebung auf <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading Ihres Aufhebung auf <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";		    
	    break;
	case 2005: // tires
	    tokens[0] = findTireName(classTires[currentClassIndex][index]);
	    value = computeUpgradePoints(tireUpgradePoints[currentClassIndex][tireClassIndex],
					   tireUpgradePoints[currentClassIndex][index]);
	    str = (value>=0) ? "Upgrading Ihrer Reifen auf <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading Ihrer Reifen auf <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";	
	    break;
	case 2006: // class
	    tokens[0] = classNames[index];
	    value = computeClassUpgradePoints(index);
	    str = (value>=0) ? "Upgrading zu Beginn der Klasse <TAG> kostet <TAG> Upgrade-Punkte. Weiter?" : "Downgrading auf Start der Klasse <TAG> erbringt <TAG> Upgrade-Punkte. Weiter?";
	    break;
	}
	// The sign already chose the upgrade or downgrade sentence, so only the magnitude is inserted.
	tokens[1] = ""+Math.abs(value);
	// The first <TAG> receives the part or class name and the second the point amount.
	return replace(str, "<TAG>", tokens);
    }
	
    /**
     * Linear search returning the first position holding key, or -1; callers index arrays with the
     * result, so a -1 from an ID missing from the list would throw there.
     */
    private int findIndex(int key, short[] list){
	int i, s;
	for(i=0,s=list.length;i<s;i++)
	    if(key==list[i])
		return i;				
	
	return -1;
    }

    private String findChassisName(int key){
	return findName(key, chassisIDs, chassisNames);
    }

    private String findEngineName(int key){
	return findName(key, engineIDs, engineNames);
    }

    private String findTransName(int key){
	return findName(key, transIDs, transNames);
    }

    private String findSuspName(int key){
	return findName(key, suspIDs, suspNames);
    }

    private String findTireName(int key){
	return findName(key, tireIDs, tireNames);
    }

    /**
     * Returns "dummy" when the ID is not in the list, so menus still get a label.
     */
    private String findName(int key, short list[], String values[]){
	int index;
	if((index = findIndex(key, list))>=0)
	    return values[index];
	return "dummy";
    }

    /**
     * Only stores the value; no other code in this class reads pendingChoice.
     */
    public void setPendingChoice(int pendingChoice){
	this.pendingChoice = pendingChoice;
    }

    public void confirmChoice(int index){

    }

    public void cancelChoice(int index){
	
    }

    /**
     * Derives the player's physics values from the five selected slots. Each slot is turned into
     * an ID via the class row, then into a data position via findIndex. Custom classes add part
     * increments to BASE_EFFICIENCY2, e.g. Pro-Stock with transmission ID 13, suspension ID 2 and
     * tire ID 3 gives 700000+80000+30000+40000=850000.
     */
    public void setCurrentCarValues(){
	int index = findIndex(classChassis[currentClassIndex][chassisClassIndex],
			      chassisIDs);

	mass = chassisMass[index];
	cd = chassisCDrag[index];
	area = chassisArea[index];
	cda = Utils.mul(cd, area);
	index = findIndex(classEngines[currentClassIndex][engineClassIndex],
			  engineIDs);

	numRpm = numRpmPoints[index];
	rpmTab = rpmTable[index];
	torqueTab = torqueTable[index];

	// Base efficiency has to be set before the increments below add to it; in a stock class the
	// increments are skipped and effic stays 900000.
	if(classType[currentClassIndex] == 0)
	    effic = BASE_EFFICIENCY1;
	else
	    effic = BASE_EFFICIENCY2;

	index = findIndex(classTrans[currentClassIndex][transClassIndex], 
			  transIDs);
	ngears = numGears[index];
	gears = gearRatios[index];
	// The increment is taken at the transmission's position, the same position used for numGears
	// and gearRatios.
	if(classType[currentClassIndex] == 1)
	    effic += efficiencyIncr[index];
		
	index = findIndex(classSusp[currentClassIndex][suspClassIndex],
			  suspIDs);

	if(classType[currentClassIndex] == 1)
	    effic += suspEfficIncr[index];

	index = findIndex(classTires[currentClassIndex][tireClassIndex],
			  tireIDs);
	if(classType[currentClassIndex] == 1)
	    effic += tireEfficIncr[index];

    }
	
    // picks a component index for the AI car: usually the player's own,
    // otherwise a random lower one
    int getRandomAICompValue(int value){
	// A zero slot is kept as is, which also keeps Utils.nextInt away from a zero bound.
	int result=0;
	if(value==0) result = value;
	else{
	    // The player's slot is kept when Utils.lingoRandomInt(100) returns 80 or less; otherwise
	    // the result comes from Utils.nextInt(value).
	    if(Utils.lingoRandomInt(100)<=80)
		result = value;
	    else
		result = Utils.nextInt(value);
	}
	return result;
    }

    /**
     * Writes the same car fields as setCurrentCarValues, so whichever of the two runs last decides
     * what mass, cda, effic, rpmTab, torqueTab and gears describe.
     */
    public void setAICarValues(){
	int index;
	int chassis, engine, trans, susp, tire;
	chassis = engine = trans = susp = tire = 0;
	// Stock classes give the AI exactly the player's slots, so both cars get identical values.
	if(classType[currentClassIndex] == 0){
	    chassis = chassisClassIndex;
	    engine = engineClassIndex;
	    trans = transClassIndex;
	    susp = suspClassIndex;
	    tire = tireClassIndex;
	}
	// now if custom, a portion of the time, select other engine,
	// transmission, suspension and tire values
	else if(classType[currentClassIndex] == 1){
	    // The chassis always matches the player's; only the other four parts may be drawn from
	    // lower slots.
	    chassis = chassisClassIndex;
	    // these will be just somewhat lower than or equal
	    // to the player's values
	    engine = getRandomAICompValue(engineClassIndex);
	    trans = getRandomAICompValue(transClassIndex);
	    susp = getRandomAICompValue(suspClassIndex);
	    tire = getRandomAICompValue(tireClassIndex);
	}
	
	index = findIndex(classChassis[currentClassIndex][chassis],
			  chassisIDs);

	mass = chassisMass[index];
	cd = chassisCDrag[index];
	area = chassisArea[index];
	cda = Utils.mul(cd, area);
	index = findIndex(classEngines[currentClassIndex][engine],
			  engineIDs);

	numRpm = numRpmPoints[index];
	rpmTab = rpmTable[index];
	torqueTab = torqueTable[index];

	if(classType[currentClassIndex] == 0)
	    effic = BASE_EFFICIENCY1;
	else
	    effic = BASE_EFFICIENCY2;

	index = findIndex(classTrans[currentClassIndex][trans],
			  transIDs);

	ngears = numGears[index];
	gears = gearRatios[index];
	if(classType[currentClassIndex] == 1)
	    effic += efficiencyIncr[index];
		
	index = findIndex(classSusp[currentClassIndex][susp],
			  suspIDs);

	if(classType[currentClassIndex] == 1)
	    effic += suspEfficIncr[index];

	index = findIndex(classTires[currentClassIndex][tire],
			  tireIDs);
	
	if(classType[currentClassIndex] == 1)
	    effic += tireEfficIncr[index];

    }

    /**
     * Returns the finish distance in FLOAT_ONE meters from trackType: 0 gives 1320 ft and any
     * other value gives 660 ft.
     */
    public long getRaceLength(){
	if(trackType == 0)
	    return CALL_OUT_1320FT;
	else
	    return CALL_OUT_660FT;
    }

    /**
     * result 0 is a win, 1 a loss and anything else a tie. Columns 0 and 1 are rewards against the
     * computer, and 2 and 3 against a remote player. A Classic tie with chassis slot 0 against the
     * computer gives (5+1)/2=3 points.
     */
    void saveResultPoints(int result){
	int index = 0;
	int numPoints=0;
	// Shifts to the remote-player columns for a win/loss pair.
	if(opponentType == 1)
	    index=2;
	if(result == 0){ // win
	    numPoints = raceResultPoints[currentClassIndex][chassisClassIndex][index];
	    numWins++;
	}else if(result == 1){ // loss
	    numPoints = raceResultPoints[currentClassIndex][chassisClassIndex][index+1];
	    numLosses++;
	}else{ // tie
	    numPoints = (raceResultPoints[currentClassIndex][chassisClassIndex][index] + raceResultPoints[currentClassIndex][chassisClassIndex][index+1])/2; 
	    numTies++;
	}
	// Score and bank grow by the same amount, so spending points later lowers only the bank.
	currentScore += numPoints;
	upgradePoints += numPoints;

    }



    /**
     * Converts the number to text and replaces the first occurrence of tag.
     */
    public static String replace(String template, String tag, int value){
	return replace(template, tag, value+"");
    }

    // tag values are {"<TAG>", "<TAG>"...} - you can put a "TAG" anywhere
    // and the replacement will be input in the same order as tags
    public static String replace(String template, String tag, String tokenValues[]){
	int i,s;
	String str = template;
	// Each pass fills the leftmost remaining tag, so values land in order, e.g. "A <TAG> B <TAG>"
	// with {"x","5"} becomes "A x B 5"; extra values beyond the number of tags leave the text
	// unchanged.
	for(i=0,s=tokenValues.length;i<s;i++)
	    str = replace(str,tag,tokenValues[i]);

	return str;
    }

    public static String replace(String template, String tag, String tokenValue){
	// A null template or tag returns the template as given, which is how an unknown confirmation
	// action yields null.
	if(template==null || tag==null) return template;
	// Only the first occurrence is replaced; a template without the tag comes back unchanged.
	int index = template.indexOf(tag);
	if(index <0) return template;
	String left = template.substring(0,index);
	if(left==null) left="";
	String right = template.substring(index+tag.length());
	if(right == null) right = "";
	return left+tokenValue+right;
    }

    // This computes three current AI values to be used for each
    // round - they are the RPMs to shift at for two subsequent
    // gears and the reaction time to the green light.  Each
    // value is a random blend of two table values for the difficulty level.
    public void computeCurrentAIValues(){
	System.out.println("current difficultyLevel is "+difficultyLevel);
	// The row of gameAIRPMs is fixed by class and chassis slot before any random draw.
	int aiIndex = getAIValueIndex();
	long b1 = Utils.nextFloat();
	long b2 = Utils.nextFloat();
	long b3 = Utils.nextFloat();
	// On easy, a draw of 7 or 8 plays this round as medium and 9 as hard; on medium, 7 or more
	// plays as hard. The saved difficultyLevel itself is not changed.
	int iLevel = Utils.lingoRandomInt(10);
	int currDifficultyLevel = difficultyLevel;
	// on easy and medium the level is sometimes raised for this round
	if(difficultyLevel == 0){ // easy
	    if(iLevel>=7) currDifficultyLevel=1; 		    
	    if(iLevel>=9) currDifficultyLevel=2; 		    
	}
	else if(difficultyLevel==1){ // medium
	    if(iLevel >= 7) currDifficultyLevel=2; 		    
	}
	switch(currDifficultyLevel){
	case 0: // easy
	    // The first shift blends columns 0 and 2, with b1 weighting column 0.
	    currAIRPMValues[0] = getBlendedValue(gameAIRPMs[aiIndex][0],
						 gameAIRPMs[aiIndex][2],
						 b1, true);
	    currAIRPMValues[1] = getBlendedValue(gameAIRPMs[aiIndex][1],
						 gameAIRPMs[aiIndex][3],
						 b2, true);
	    // Easy reaction time lies between reactionTimes[1]=100000 and [0]=500000, with b3
	    // weighting the 100000 end.
	    currAIReactionTime = getBlendedValue(reactionTimes[1],
						 reactionTimes[0],
						 b3, false);

	    break;
	case 1: // medium
	    currAIRPMValues[0] = getBlendedValue(gameAIRPMs[aiIndex][4],
						 gameAIRPMs[aiIndex][6],
						 b1, true);
	    currAIRPMValues[1] = getBlendedValue(gameAIRPMs[aiIndex][5],
						 gameAIRPMs[aiIndex][7],
						 b2, true);
	    currAIReactionTime = getBlendedValue(reactionTimes[3],
						 reactionTimes[2],
						 b3, false);
	    break;
	case 2: // hard
	    currAIRPMValues[0] = getBlendedValue(gameAIRPMs[aiIndex][8],
						 gameAIRPMs[aiIndex][10],
						 b1, true);
	    currAIRPMValues[1] = getBlendedValue(gameAIRPMs[aiIndex][9],
						 gameAIRPMs[aiIndex][11],
						 b2, true);
	    currAIReactionTime = getBlendedValue(reactionTimes[5],
						 reactionTimes[4],
						 b3, false);
	    break;
	}

    }

    /**
     * Weights v1 by blendRatio and v2 by FLOAT_ONE minus blendRatio, so a ratio of 250000 gives v1
     * a weight of 250000 and v2 a weight of 750000. With isInt, plain RPM integers are first
     * passed through Utils.createFloat so both terms match the fixed-point ratio.
     */
    private long getBlendedValue(long v1, long v2, long blendRatio, boolean isInt){
	long blendRatio2 = FLOAT_ONE - blendRatio;
	long result1, result2;
	if(isInt){
	    result1 = Utils.createFloat(v1);
	    result2 = Utils.createFloat(v2);
	    return Utils.mul(blendRatio,result1)+ Utils.mul(blendRatio2,result2);
	}else{
	    return Utils.mul(blendRatio,v1)+ Utils.mul(blendRatio2,v2);
	}
    }

    /**
     * Classic uses its chassis slot (0-4), Stock adds 5 (5-11), and the higher classes add 10 to
     * the class index (12-15), which covers the 16 rows of gameAIRPMs.
     */
    private int getAIValueIndex(){
		if(currentClassIndex==0)
			return chassisClassIndex;
		else if(currentClassIndex==1)
			return 5+chassisClassIndex;
		else
			return currentClassIndex+10;
    }


    /**
     * Sets the static isFirstTime flag from whether the marker store already holds a record. The
     * first run adds a two-byte record so that later runs see a nonzero count. Any exception while
     * opening or reading is treated as a first run.
     */
    static void checkFirstTime(){
	RecordStore rs = null;
	try{
	    // Passing true creates the store when it does not exist, so a fresh install reaches the
	    // count check with zero records.
	    rs = RecordStore.openRecordStore("ihra_firsttime", true);
	    int nrecs = rs.getNumRecords();
	    System.out.println("nrecs="+nrecs);
	    if(nrecs<=0){
		isFirstTime=true;
		System.out.println("First time!");
		// Only the presence of a record matters; its bytes are never read back here.
		byte[] record = new byte[2];
		record[0] = 1;
		record[1] = 2;
		rs.addRecord(record, 0, record.length);
	    }else{
		System.out.println("Not first time!");
		isFirstTime = false;
	    }
	}catch(Exception e){
	    System.out.println("First time!");
	    isFirstTime=true;
	}finally{
	    // Closing is attempted in every case, and a failure to close is ignored.
	    if(rs!=null)
		try{
		    rs.closeRecordStore();
		}catch(Exception re){}
	}
    }

    /**
     * Loads the player state from record 1, or on an empty store sets defaults and writes them as
     * the first record. Any exception is swallowed, leaving whatever fields were already assigned,
     * so a corrupt record can give a partly restored state.
     */
    void restorePersistentVariables(){
		
	RecordStore rs = null;

	try{
	    // Created on demand, so the default branch runs on the first launch.
	    rs = RecordStore.openRecordStore("ihra_stateprefs",true);
	    int nrecs = rs.getNumRecords();
	    if(nrecs<=0){
		    // default values
		    currentClassIndex = 0;
		    chassisClassIndex = 0;
		    engineClassIndex = 0;
		    transClassIndex = 0;
		    suspClassIndex = 0;
		    tireClassIndex = 0;
		    opponentType = 0;
		    trackType = 0;
		    difficultyLevel = 1; // medium by default
		    currentScore = 0;
		    upgradePoints = 0;
		    numWins = 0;
		    numLosses = 0;
		    numTies = 0;
		    connectionMethod = 1;
		    playerName = "YOU";
		    computerName = "SPEEDY";
		    // createPersistenceRecord writes phoneID with writeUTF, which cannot take null, so an
		    // empty string is put in its place first.
		    if(midlet.phoneID==null)
			midlet.phoneID="";
		    isChamp = false;
		    sendFullStats = true;

		    // As the first record added to the store, this becomes record 1, which later reads and
		    // savePersistentVariables address.
		    byte record[] = createPersistenceRecord();
		    rs.addRecord(record, 0, record.length);
	    }else{
		// Reads only record 1; the state is kept as a single record.
		byte record[] = rs.getRecord(1);
		readFromPersistenceRecord(record);
	    }
	}catch(Exception e){
	}finally{
	    if(rs!=null)
		try{
		    rs.closeRecordStore();
		}catch(Exception re){}

	}
    }	


    /**
     * Opens without creating and overwrites record 1, so it depends on restorePersistentVariables
     * having created the store and its first record. Any failure is silently ignored and nothing
     * is saved.
     */
    void savePersistentVariables(){

	RecordStore rs = null;

	try{
	    rs = RecordStore.openRecordStore("ihra_stateprefs",false);
	    byte record[] = createPersistenceRecord();
	    rs.setRecord(1, record, 0, record.length);
	}catch(Exception e){}
	finally{
	    if(rs!=null){
		try{
		    rs.closeRecordStore();
		}catch(Exception re){}
	    }
	}
    }


    /**
     * Layout, in order: score as a long; 14 ints (class, the five part slots, opponentType,
     * trackType, difficultyLevel, upgradePoints, wins, losses, ties, connectionMethod); three UTF
     * strings (player name, computer name, phoneID); and the champion flag. That is 65 fixed bytes
     * plus 2 bytes and the encoded text for each string. readFromPersistenceRecord must read the
     * same order.
     */
    byte[] createPersistenceRecord(){
	try {

	    // 120 is only the starting capacity; the stream grows if longer names need it.
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream(120);
	    DataOutputStream out = new DataOutputStream(bytes);
	    out.writeLong(currentScore);
	    out.writeInt(currentClassIndex);
	    out.writeInt(chassisClassIndex);
	    out.writeInt(engineClassIndex);
	    out.writeInt(transClassIndex);
	    out.writeInt(suspClassIndex);
	    out.writeInt(tireClassIndex);
	    out.writeInt(opponentType);
	    out.writeInt(trackType);
	    out.writeInt(difficultyLevel);
	    out.writeInt(upgradePoints);
	    out.writeInt(numWins);
	    out.writeInt(numLosses);
	    out.writeInt(numTies);
	    out.writeInt(connectionMethod);
	    out.writeUTF(playerName);
	    out.writeUTF(computerName);
	    out.writeUTF(midlet.phoneID);
	    out.writeBoolean(isChamp);
	    out.flush();
	    out.close();
	    
	    byte[] data = bytes.toByteArray();
	    bytes = null;
	    out = null;
	    
	    return data;
	    
	} catch(Exception e) {
	    return null;
	}
	
    }

    /**
     * Reads the fields in exactly the order createPersistenceRecord writes them; a short or
     * malformed record stops at the failing read and keeps the fields already read.
     */
    void readFromPersistenceRecord(byte record[]){
	
	try {

	    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
			
	    currentScore = in.readLong();
	    currentClassIndex = in.readInt();
	    chassisClassIndex = in.readInt();
	    engineClassIndex = in.readInt();
	    transClassIndex = in.readInt();
	    suspClassIndex = in.readInt();
	    tireClassIndex = in.readInt();							
	    opponentType = in.readInt();
	    trackType = in.readInt();
	    difficultyLevel = in.readInt();
	    upgradePoints = in.readInt();
	    numWins = in.readInt();
	    numLosses = in.readInt();
	    numTies = in.readInt();
	    connectionMethod = in.readInt();
	    playerName = in.readUTF();
	    computerName = in.readUTF();
	    // read this value, however if phoneID is already set up, no
	    // need to use it as the real phoneID has been set up already
	    String readPhoneID = in.readUTF();
	    // The stored phoneID is used only when the midlet has none yet, so a value set at startup
	    // wins over the saved one.
	    if(midlet.phoneID==null || midlet.phoneID.length()==0)
		midlet.phoneID=readPhoneID;
	    isChamp = in.readBoolean();

	}catch(Exception e){}
    }

    /**
     * Stock classes list only the chassis, while custom classes list all five parts, each resolved
     * from its slot through the class row and the name lookup.
     */
    String getMyCarString(){
		String str=null;
		if(getCurrentClassType()==0){
			str = findChassisName(classChassis[currentClassIndex][chassisClassIndex])+
				"\nStock motor, getriebe, aufhebung, and reifen";
		}else{
			str = "Chassis: "+findChassisName(classChassis[currentClassIndex][chassisClassIndex])+"\n";
			str += "Motor: "+findEngineName(classEngines[currentClassIndex][engineClassIndex])+"\n";
			str += "Getriebe: "+findTransName(classTrans[currentClassIndex][transClassIndex])+"\n";
			str += "Aufhebung: "+findSuspName(classSusp[currentClassIndex][suspClassIndex])+"\n"; 
			str += "Reifen: "+findTireName(classTires[currentClassIndex][tireClassIndex]);
		}
		return str;
    }

    // only describes stock cars, returns null for custom classes
    String getSelectedCarString(int value){
	String str=null;
	if(getCurrentClassType()==0){
	    // value is a chassis slot in the current class row, not a chassis ID.
	    str = findChassisName(classChassis[currentClassIndex][value])+
		"\nStock motor, getriebe, aufhebung, and reifen";	    
	}
	return str;
    }

    /**
     * Builds one line per stat; the bank line shows upgradePoints.
     */
    String getStatusString(){
	String str =  "Klasse: "+getCurrentClass()+"\n";
	str += "Score: "+currentScore+"\n";
	str += "Bank: "+upgradePoints+"\n";
	str += "Siege: "+numWins+"\n";
	str += "Niederlagen: "+numLosses+"\n";
	str += "Unentschieden: "+numTies;
	return str;
    }

    /**
     * Fills the intro, about, champion and help texts by reusing one buffer. Each text is copied
     * out with toString before the buffer is emptied for the next one.
     */
    void setGameStrings(){
	StringBuffer str = new StringBuffer(2000);
	// delete(0, STRING_LEN) stops at the buffer's current length, so it empties the buffer as long
	// as no single text exceeds 2000 characters.
	final int STRING_LEN = 2000;

	str.append("Willkommen zu IHRA Drag Racing! Als n\u00e4chster Bildschirm "+
				   "wird der Rennbildschirm erscheinen. ");
	str.append("F\u00fcr diesen Bildschirm gelten die folgenden Steuerungen:\n");
	str.append("Staging beginnen: Pfeil nach OBEN\n ");
	str.append("Beschleunigen: Pfeil nach OBEN\n ");
	str.append("Schalten: FEUER-Taste\n ");
	str.append("Lenken: Pfeile nach LINKS/RECHTS\n ");
	str.append("Fallschirm ziehen: FEUER-Taste nach "+
			   "dem 3. Gang\n");	
	str.append("Weitere Informationen sind in der Hilfe-"+
			   "Option auf dem Hauptmen\u00fc zu finden.\n ");
    
	oneTimeIntroString = str.toString();	
	str.delete(0,STRING_LEN);

	str.append("IHRA Drag Racing, MicroJava Version\n");
	str.append("Spiel-Design und Programmierung: Alex Murrow, Nordlicht Labs\n");
	str.append("Kunst: Ben Calder\n");
	str.append("Technischer Direktor: Hugh Penrose\n");
	str.append("(c)2003 Bluefield Games, a Northwind Group company. Bluefield is a registered trademark "+
				"of Northwind Group Corp. IHRA Motorsports is a registered trademark of Int'l Hot Rod Assn LLC. All rights reserved.\n");
	aboutString = str.toString();

	str.delete(0, STRING_LEN);
			

	str.append("Herzlichen Gl\u00fcckwunsch! Sie sind ein "+
			   "IHRA Wireless Champion. Sie k\u00f6nnen weiter spielen, um mehr Punkte zu erhalten, oder einfach nur "+
			   "aus Spa\u00df am Rennen!");
	ihraChampString = str.toString();

	str.delete(0, STRING_LEN);
			
	// Six titles are set, while helpString gets seven slots of which indices 0-5 are filled below.
	helpTitle = new String[6];
	helpTitle[0] = "Spielsteuerungen";
	helpTitle[1] = "\u00dcberblick";
	helpTitle[2] = "Rennen";
	helpTitle[3] = "Einkaufen";
	helpTitle[4] = "Optionen";
	helpTitle[5] = "Tipps/Website";
	helpString = new String[7];

	str.append("Staging beginnen: Pfeil nach OBEN\n ");
	str.append("Beschleunigen: Pfeil nach OBEN\n");
	str.append("Schalten: FEUER-Taste\n ");
	str.append("Lenken: Pfeile nach LINKS/RECHTS \n ");
	str.append("Fallschirm ziehen: FEUER-Taste nach dem 3. Gang\n ");
	helpString[0] = str.toString();

	str.delete(0, STRING_LEN);

	str.append("Das Ziel bei diesem Spiel ist, die Rennklassen zu durchlaufen, von Classic "+
			   "bis zu Top-Fuel, ");

	str.append("indem Sie an Drag Races teilnehmen "+
			   "und gewinnen. Jedes Mal, wenn Sie gewinnen, bekommen Sie Bankpunkte, "+
			   "mit denen Sie ");
	str.append("Upgrades f\u00fcr Ihr Auto kaufen oder "+ 
			   "in eine h\u00f6here Rennklasse aufsteigen k\u00f6nnen. Nat\u00fcrlich bekommen Sie rascher Punkte ");
	str.append("wenn Sie Rennen gewinnen anstatt verlieren!");
	helpString[1] = str.toString();

	str.delete(0, STRING_LEN);

	str.append("Um ein Rennen zu beginnen ein Rennen aus dem Hauptmen\u00fc "+
			   "w\u00e4hlen.  ");
	str.append("Nachdem Sie gew\u00e4hlt haben, "+
			   "gelangen Sie zum Rennbildschirm. ");

	str.append("Wenn der Rennbildschirm zum ersten Mal erscheint wartet das Spiel "+
			   "darauf, dass Sie mit dem Burnout und Staging beginnen. ");


	str.append("Die Pfeiltaste nach OBEN dr\u00fccken und halten, um den Burnout zu beginnen. "+
			   "Wie lange diese Taste gehalten wird "+
			   "bestimmt, wie gut aufgew\u00e4rmt Ihr Auto ist und welche Leistung es "+ 
			   "erbringen wird. ");

	str.append("Die optimale Dauer, diese Taste gedr\u00fcckt zu halten, liegt "+
			   "zwischen 1 und 2 Sekunden. ");

	str.append("Wenn Sie die Taste loslassen, wird sich das Auto automatisch stagen "+
			   "(an der Startline aufreihen). ");


	str.append("Wenn das gr\u00fcne Licht der Ampel aufleuchtet "+
			   "die Pfeiltasten nach "+
			   "OBEN dr\u00fccken, um zu beschleunigen. ");

	str.append("Diese Taste muss nur einmal gedr\u00fcckt werden. "+
			   "Die gr\u00fcne SEND-Taste dr\u00fccken, um vom "+
			   "1. in den 3. Gang zu schalten. Beim Durchfahren der Ziellinie die Send-Taste erneut dr\u00fccken, um "+
			  "den Bremsfallschirm zu ziehen. ");

	str.append("W\u00e4hrend des Rennens wird mit den Pfeiltasten nach rechts und links "+
			   "gelenkt. ");

	str.append("Wenn Sie in eine andere Fahrbahn geraten werden Sie disqualifiziert. "+
			   "Wenn Sie in die Wand an der linken Seite rasen ");

	str.append("passiert ein Crash.\nViel Gluck!");

	helpString[2] = str.toString();

	str.delete(0, STRING_LEN);

	str.append("Ihr Auto wird in der Werkstatt aufger\u00fcstet. "+
			   "Bei den Classic- und Stock Racing-Klassen muss zu einer h\u00f6heren Autoklasse ");
	str.append("aufgestiegen werden. Bei den h\u00f6heren Rennklassen "+
			   "jedoch (Pro-Stock, Pro-Mod, Funny Car und Top-Fuel), ");
	str.append("k\u00f6nnen einzelne Bauteile Ihres Autos aufger\u00fcstet werden, wie "+
			   "Chassis, Motor, Getriebe, ");
	str.append("Federung und Reifen. "+
			   "Jedes Upgrade kostet Bankpunkte, die Sie beim Rennen verdient haben.");
			helpString[3] = str.toString();

			str.delete(0, STRING_LEN);
			str.append("Mit dem Optionsmen\u00fc k\u00f6nnen mehrere Spieloptionen gew\u00e4hlt "+
					   "werden. Die wichtigste Option ist wahrscheinlich ");
			str.append("die Rennklasse, mit der Sie in der Rennklassenhierarchie aufsteigen "+
					   "k\u00f6nnen, wenn Sie einmal genug ");

			str.append("Bankpunkte gesammelt haben. "+
					   "Andere Optionen umfassen Namen der Spieler ");
			str.append("(um den Namen Ihres Spielers und den AI-Rennfahrers des Computers "+
					   "zu w\u00e4hlen), ");
			str.append("Schwierigkeitsgrad (um den Schwierigkeitsgrad des AI-Rennfahrers "+
					   "des Computers zu w\u00e4hlen), ");
			str.append("Rennstrecken (um eine Viertelmeile oder Achtelmeile zu w\u00e4hlen)");
			helpString[4] = str.toString();

			str.delete(0, STRING_LEN);
			str.append("1. R\u00fcsten Sie auf, wann immer Sie k\u00f6nnen, denn "+
					   "dadurch k\u00f6nnen Sie rascher Punkte sammeln.\n");
			str.append("2. Machen Sie sich mit Ihrem Auto vertraut \u2013 die optimalen "+
					   "Schaltpunkte sind je nach Auto verschieden und liegen nicht immer "+
					   "an der roten Linie.\n");
			str.append("3. Halten Sie zum Lenken oder Beschleunigen keine Tasten gedr\u00fcckt \u2013 ein "+
					   "leichtes Antippen gen\u00fcgt.\n");
			str.append("4. Besuchen Sie unsere Website unter www.dragracing.example. ");
			str.append("Dieser Aufstellungsort hat mehr Hilfe, taktische Tips, "+
					   "ein FAQ, und goodies f\u00fcr das IHRA schleppen laufen fanatisch");
			helpString[5] = str.toString();

			str.delete(0, STRING_LEN);
    }


    /**
     * True until the player has finished three races in total across wins, losses and ties.
     */
    boolean showOneTimeAlert(){
	if(numWins+numLosses+numTies<3)
	    return true;
	return false;
    }


    /**
     * All three getters index by currentClassIndex, so the images follow the class, not the
     * selected chassis.
     */
    ByteImage getRaceCarImageBack(){
	return raceCarImageBack[currentClassIndex];
    }
	
    ByteImage getRaceCarImage34(){
	return raceCarImage34[currentClassIndex];
    }
	
    /**
     * Falls back to the rear view when the class has no wheelie image, so callers never receive
     * the null stored for such classes.
     */
    ByteImage getRaceCarImageWheelie(){
	if(has_wheelie[currentClassIndex])
	    return raceCarImageWheelie[currentClassIndex];
	return raceCarImageBack[currentClassIndex];
    }
	

    /**
     * Loads rear and 3/4 views for class indices 0-5 from resource names built from the index,
     * plus a wheelie view only where has_wheelie is set.
     */
    void loadImages(){
	try{
	    int i;
	    String name;
	    for(i=0;i<6;i++){
		name = "/racecarsback"+i+".cus";
		raceCarImageBack[i] = ByteImage.createImage(name);
		if(has_wheelie[i]){
		    name = "/racecarswheelies"+i+".cus";
		    raceCarImageWheelie[i] =
			ByteImage.createImage(name);
		}else{
		    raceCarImageWheelie[i] = null;
		}
		name = "/racecars34"+i+".cus";
		raceCarImage34[i] = ByteImage.createImage(name);
	    }
				
	}catch(Exception e){
	    System.out.println("Error: could not load all images!");
	    // Rethrown unchecked so the constructor cannot finish with missing images.
	    throw new RuntimeException(e.toString());
	}
    }
	

    // this returns true if the ihraChampString should be displayed
    boolean displayIHRAChamp(){
	// True once the score reaches 10000000 while isChamp is still false.
	if(!isChamp && currentScore >= 10000000) return true;
	return false;
    }

}
