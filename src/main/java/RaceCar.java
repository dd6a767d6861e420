/**
 * Simulates one drag-race car as a fixed-point state vector (downtrack and crosstrack position,
 * their velocities, engine rpm and heading), with FLOAT_ONE standing for 1.0. reset must run first
 * to load tables and constants from GameData. Each integrate step calls deriv for engine, rolling
 * and aerodynamic forces, advances the state, recomputes rpm and heading in adjustRpmAndOrient,
 * applies a crash or disqualification once, and records split times and speeds in checkStats. The
 * staging methods, setRpmFromMillis and shiftGear let the caller drive the car before and during a
 * run. runAIOpponentRace runs a whole opponent race by itself and stores its interpolated finish
 * time.
 */
public class RaceCar {

	/**
	 * Fixed-point one: long quantities here are scaled so that 1000000 means 1.0, so
	 * 5*FLOAT_ONE/100 is 0.05.
	 */
	private static final long FLOAT_ONE = 1000000L;

	/**
	 * Metres-per-second to miles-per-hour factor, 2.237 in the fixed-point scale.
	 */
	private static final long MPS_2_MPH = 2237000;
	/**
	 * Squared-speed threshold, in raw fixed-point units, at or below which vectormag treats the
	 * car as stopped.
	 */
	private static final long V2MIN = 100L;
	private GameData gameData;
	
	boolean raceStarted;
	boolean raceOver;
	long time;
	long timeAfterCrossed; // game time recorded after crossing finish line
	long finishTime; // interpolated estimate of finish time
	long reactionTime;

	/**
	 * state layout: [0] downtrack position, [1] crosstrack position, [2] and [3] their velocities,
	 * [4] engine rpm, [5] heading angle; stmp, dvec1 and dvec2 are scratch buffers for the
	 * integrators.
	 */
	long state[];
	long stmp[];
	long dvec1[];
	long dvec2[];

	long diffRatio;
	long driveConst;
	long Caero;
	long Crr;
	long mass;
	long massinv;

	short numGears;
	short currentgear;
	
	long thetaSteer; // Orient.
	long steerImpulse; // steering rate times timestep
	int numSteerImpulses;
	boolean canSteer;

		short numTorques;
	long rpmTable[];
	long torqueTable[];
	long effic;

	long gearRatios[];

	long ax, ay;

	long prevDowntrack, prevCrosstrack;
	long prevSpeedMPH;

	/**
	 * Slots 0/1 hold time and speed at 60 ft, 2/3 at 330 ft, 4/5 at 660 ft, 6/7 at 1000 ft and
	 * 10/11 at 1320 ft; 8 and 9 hold times to 60 and 100 mph, and 12 holds reaction time.
	 * statsFound marks the slots already filled.
	 */
	long racingStats[]; 
	boolean statsFound[];
	/**
	 * Index 0 marks disqualification and index 1 a crash; deriv cuts drive torque while either is
	 * set.
	 */
	boolean racingFlags[];
	/**
	 * Remembers which flags integrate has already handled, so crash and disqualification effects
	 * are applied once.
	 */
	boolean prevRacingFlags[];
	long haltTimes[];
		
	int chuteState; // 0 hasn't thrown it, 1 just threw it, 2 chute dropped
	
	int chuteToggle;
	int doingStaging;
	/**
	 * Peak rpm reached with button 1 in setRpmFromMillis; staging and button 2 let rpm fall back
	 * from it.
	 */
	long maxrpm;

	boolean isAIRacer;

	public RaceCar(GameData data) {
		gameData = data;
		state = new long[6];
		stmp = new long[6];
		dvec1 = new long[6];
		dvec2 = new long[6];
		statsFound = new boolean[13];
		racingStats = new long[13];
		racingFlags = new boolean[2];
		prevRacingFlags = new boolean[2];
		haltTimes = new long[2];
		isAIRacer = false;
	}

	/**
	 * Must run before any integration: it loads engine tables, gears, mass and drag from gameData
	 * and clears timing, stats, flags and chute state.
	 */
	void reset() {
		state[0] = state[1] = 0L;
		state[2] = state[3] = 0L;
		state[4] = createFloat(1000); // start off idling
		state[5] = 0L; // and straight

		// We can precompute some stuff here.
		// tire circumference: 2 pi r with r = 0.37m
		driveConst = mul(GameData.TWO_PI, GameData.WHEEL_RADIUS);
		// 60 * rpms per car speed
		driveConst = 60L * inv(driveConst);
		diffRatio = GameData.DIFFERENTIAL_RATIO;
		// driveConst ends as 60 * diffRatio / (2 pi r), so adjustRpmAndOrient gets engine rpm as
		// speed times gear ratio times driveConst.
		driveConst = mul(diffRatio, driveConst);

		mass = gameData.mass;
		long cd = gameData.cd;
		long area = gameData.area;
		
		// Cached so deriv multiplies by it instead of dividing on every step.
		massinv = inv(mass);
		Crr = 30L*cd;

		numTorques = gameData.numRpm;
		rpmTable = gameData.rpmTab;
		torqueTable = gameData.torqueTab;
		effic = gameData.effic;
		numGears = gameData.ngears;
		currentgear = 0;
		gearRatios = gameData.gears;
		thetaSteer = 0L;
		steerImpulse = 0L;
		numSteerImpulses = 0;
	  // Human cars may randomly start with a -0.05 steering impulse already counted, which leaves
	  // room for only one more nudge in adjustRpmAndOrient.
	  if (!isAIRacer && Utils.lingoRandomInt(100) <= 50) { 
			numSteerImpulses = 1;
			steerImpulse = -5*FLOAT_ONE/100L;
		}
		
		// Half of air density times drag coefficient times area: the factor on speed squared in
		// the drag force.
		Caero = mul(GameData.ATMOS_DENSITY,mul(cd,area))/2L;
		
		time = 0L;
		timeAfterCrossed = 0L;
		finishTime = 0L;
		reactionTime = 0L;
		raceStarted = false;
		raceOver = false;
		prevDowntrack = 0;
		prevCrosstrack = 0;
		prevSpeedMPH = 0;
		racingFlags[0] = false;
		racingFlags[1] = false;
		prevRacingFlags[0] = false;
		prevRacingFlags[1] = false;
		haltTimes[0] = 0L;
		haltTimes[1] = 0L;
		for (int i = 0; i < 13; i++) {
			statsFound[i] = false;
			racingStats[i] = 0L;
		}
		doingStaging = 0;
		chuteState = 0;
		chuteToggle = 1;
		maxrpm = 0L;


		canSteer = true;
	}

	/**
	 * The bonus rises linearly to the difficulty's maximum at a burnout of 1753 and falls back to
	 * zero at 3506. For example, 876 gives about half the maximum, 2629 also about half, and
	 * anything longer gives nothing.
	 */
	void augmentEfficFromBurnoutTime(long bTime) {
		long increase = 0;
		long maxIncrease = GameData.max_burnout_effic_incr[gameData.difficultyLevel]; 
		if (bTime <= 1753L)
			increase = (bTime*maxIncrease)/1753L;
		else if (bTime <= 3506L) // taper the increase back off
			increase = maxIncrease - ((bTime-1753L)*maxIncrease)/1753L;
		effic += increase;
	}
	
	long getDistance() {
		return state[0];
	}

	long getLateralDistance() {
		return state[1];
	}

	/**
	 * Uses downtrack velocity only; crosstrack velocity is ignored.
	 */
	long getSpeedMPH() {
		return mul(state[2],MPS_2_MPH);
	}

	void setSpeedMPH(long speed) {
		state[2] = div(speed,MPS_2_MPH);
	}

	long getRpm() {
		return state[4];
	}

	/**
	 * Idle flutter: sets rpm to 1000 shifted by 100 rpm per unit of ch.
	 */
	long wiggleRpm() {
		int ch = Utils.nextInt(3) - 1;
		state[4] = FLOAT_ONE*(1000L+  ch*100L);
		return state[4];
	}
	
	/**
	 * Clamps to the table ends, otherwise finds the first rpmTable entry at or above rpm and
	 * interpolates linearly. For example, entries at 2000 and 3000 rpm with torques 300 and 400
	 * give 350 at 2500 rpm. rpmTable must be ascending with numTorques entries.
	 */
	long getTorque(long rpm) {
		long torque;
		int numRpms = numTorques;

		// Checks for out of range.
		if (rpm <= rpmTable[0]) {
			torque = torqueTable[0];
			return torque;
		}

		if (rpm >= rpmTable[(numRpms-1)]) {
			torque = torqueTable[numRpms-1];
			return torque;
		}

		// Interpolate the appropriate range.
		int currentIndex = 1;
		while(currentIndex < numRpms && rpm > rpmTable[currentIndex])
			currentIndex++;

		int upindex = currentIndex;
		int loindex = currentIndex-1;

		long rpmPercent = div(rpm-rpmTable[loindex],rpmTable[upindex]-rpmTable[loindex]);
		torque = torqueTable[loindex]+
			mul(rpmPercent,torqueTable[upindex]-torqueTable[loindex]);
		return torque;
	}
	
	/**
	 * Returning zero for near-stationary vectors also guarantees that large is nonzero when div
	 * uses it below.
	 */
	long vectormag(long vx, long vy) {
		if (mul(vx,vx) + mul(vy,vy) <= V2MIN) {
			return(0L);
		} else {
			
			// Approximate 2D vector length: large * (1 + (small/large)^2 / 2)
			long dx, dy;
			dx = Math.abs(vx);
			dy = Math.abs(vy);
			long large,small;
			if (dy > dx) {
				large = dy;
				small = dx;
			} else {
				large = dx;
				small = dy;
			}
			// Despite the name this is the plain ratio, squared on the next line. For (3, 4):
			// ratio 0.75, power 1 + 0.5625/2 = 1.28125, result 5.125 against the true 5; the error
			// grows as the two components approach equal size.
			long smallOverLargeSquared = div(small,large);
			long power = FLOAT_ONE + (mul(smallOverLargeSquared,
										 smallOverLargeSquared)/2L);
		  return mul(large,power);
			
		}
		
	}

	/**
	 * Rpm and heading are set directly rather than integrated. Rpm comes from speed through the
	 * current gear, clamped to the torque table range. Velocity is then re-pointed along the new
	 * heading with its magnitude kept, which is why integrate calls this after each update.
	 */
	void adjustRpmAndOrient(long vec[]) {
		long vx, vy;
		vx = vec[2];
		vy = vec[3];
		long mag = vectormag(vx,vy);
		
		long rpm = mul(mag,mul(gearRatios[currentgear], driveConst));
		if (rpm < rpmTable[0]) {
			rpm = rpmTable[0];
		}
		if (rpm > rpmTable[numTorques - 1]) {
			rpm = rpmTable[numTorques - 1];
		}
		vec[4] = rpm;

		// Change our steering direction, if necessary.
		if (! isAIRacer && canSteer && (numSteerImpulses < 2)) {
			int ch = Utils.lingoRandomInt(200);
			if ( ch == 1) {
				steerImpulse += 5*FLOAT_ONE/100L;
				numSteerImpulses++;
			}
			else if (ch == 2) {
				steerImpulse -= 5*FLOAT_ONE/100L;
				numSteerImpulses++;
			}
		}
		if (canSteer) {
			// steerImpulse is added once and zeroed below, while thetaSteer keeps contributing;
			// the sum is clamped to plus or minus 0.5.
			long theta = vec[5]+thetaSteer+steerImpulse;
				if (theta > 1*FLOAT_ONE/2L) {
					theta = 1*FLOAT_ONE/2L;
				}
				if (theta < -1*FLOAT_ONE/2L) {
					theta = -1*FLOAT_ONE/2L;
				}
			vec[5] = theta;
			// Orient the vector correspondingly.
			// NOTE, assume that it's going straight ahead.
	  	long costheta = FLOAT_ONE - 4L*(mul(theta,theta)/7L); // approximate for small theta
  		long sintheta = theta;
			vec[2] = mul(mag, costheta);
			vec[3] = mul(mag,sintheta);
			steerImpulse = 0;
		}
	}


	/**
	 * Fills vecout with the time derivative of vec: positions change by the velocities, and
	 * velocities by force over mass split along the heading. The rpm and heading derivatives stay
	 * zero because adjustRpmAndOrient sets those entries.
	 */
	void deriv(long vec[], long vecout[]) {
		long x, y, vx, vy, rpm, theta;

		x = vec[0];
		y = vec[1];
		vx = vec[2];
		vy = vec[3];
		rpm = vec[4];
		theta = vec[5];
		long mag2 = mul(vx,vx) + mul(vy,vy);
		long mag = vectormag(vx,vy);

		// we assume that it's moving mostly in the x direction
		long costheta = FLOAT_ONE - 4L*(mul(theta,theta)/7L); // approximate for small theta
		long sintheta = theta;
				
		long gearRatio;
		long totalTorque = 0; 
		// No drive torque once the race is over, or after a disqualification or crash.
		if (raceOver || racingFlags[0] || racingFlags[1])
			totalTorque = 0;
		else
			totalTorque = getTorque(rpm);

		gearRatio = gearRatios[currentgear];
		
		// OK here's the actual calculation
		long force = mul(totalTorque,
										 mul(diffRatio,
												mul(gearRatio, div(effic,GameData.WHEEL_RADIUS)))) - mul(Crr,mag) - mul(Caero,mag2);

		
		// After a crash the car moves only downtrack; lateral velocity and acceleration are
		// zeroed.
		if (racingFlags[1]) {
			vecout[0] = vec[2];
			vecout[1] = 0;
			vecout[2] = mul(mul(costheta, force),massinv);
			vecout[3] = 0;
			vecout[4] = 0;
			vecout[5] = 0;
		} else {

			// Hey, it's Newton's Second Law, ma!
			vecout[0] = vec[2];
			vecout[1] = vec[3];
			vecout[2] = mul(mul(costheta, force),massinv);
			vecout[3] = mul(mul(sintheta, force),massinv);
			vecout[4] = 0;
			vecout[5] = 0;
		}
	}

	/**
	 * One explicit Euler step of length dt on positions and velocities. The previous distance,
	 * crosstrack and speed are saved first because checkStats and findFinishTime interpolate
	 * between them and the new values.
	 */
	void integrate(long dt) {

		prevDowntrack = state[0];
		prevCrosstrack = state[1];
		prevSpeedMPH = getSpeedMPH();
		
		long i = 6;
		int j;
		for (j = 0; j < i; j++) {
			stmp[j] = state[j];
		}
		deriv(state, dvec1);

		for (j = 0; j < 4; j++) {
			stmp[j] = state[j]+mul(dt, dvec1[j]);
		}

		for (j = 0; j < 4; j++) {
			state[j] = stmp[j];
		}
		adjustRpmAndOrient(state);

		// The crash handler runs on the first step after racingFlags[1] is set, and
		// prevRacingFlags blocks any repeat.
		if ((racingFlags[1]) && (!prevRacingFlags[1])) {
			System.out.println("CRASH: Handling Crash in integrator");
			handleCrash();
			prevRacingFlags[1] = true;
		}

		if ((racingFlags[0]) && (!prevRacingFlags[0])) {
			handleDisqualify();
			prevRacingFlags[0] = true;
		}
		
		time += dt;
		checkStats(dt);
		
		// An open chute counts as dropped once downtrack speed falls below 10 m/s.
		if ((chuteState == 1) && (state[2] < 10*FLOAT_ONE)) {
			System.out.println("Chute drops!");
			chuteState = 2;
		}

	}

	/**
	 * Heun variant: it takes an Euler trial step into stmp, evaluates the slope there, and
	 * advances with the average of both slopes. Unlike integrate, it does not process crash or
	 * disqualification flags.
	 */
	void integrate_old(long dt) {

		prevDowntrack = state[0];
		prevCrosstrack = state[1];
		prevSpeedMPH = getSpeedMPH();
		
		long i = 6;
		int j;
		for (j = 0; j < i; j++) {
			stmp[j] = state[j];
		}
		deriv(state, dvec1);

		for (j = 0; j < 4; j++) {
			stmp[j] = state[j]+mul(dt, dvec1[j]);
		}

		adjustRpmAndOrient(stmp);


		deriv(stmp, dvec2);
		for (j = 0; j < 4; j++) {
			state[j] += mul(dt, dvec1[j]+dvec2[j])/2;
		}
		adjustRpmAndOrient(state);

		time += dt;
		
		checkStats(dt);
		
		if ((chuteState == 1) && (state[2] < 10*FLOAT_ONE)) {
			System.out.println("Chute drops!");
			chuteState = 2;
		}

	}

	
	/**
	 * Moves the car by stime times its speed and lets rpm fall from maxrpm by 3 rpm per elapsed
	 * wall-clock millisecond, floored at 1000. For example, a maxrpm of 7000 after 1000 ms gives
	 * 4000.
	 */
	void stagingProp(long stime, long startTime) {
		state[0] += mul(stime, state[2]);
		long rpm = maxrpm - (System.currentTimeMillis() - startTime)*3000000L;
		if (rpm < 1000*FLOAT_ONE) rpm = 1000*FLOAT_ONE;
		state[4] = rpm;
	}

	void setStagingDistance(long d) {
	   // Stored as negative so the car starts behind the zero line whatever sign is passed.
	   state[0] = -Math.abs(d);
	}
	
	/**
	 * Puts the car on the start line at rest, idling and straight, and ends staging.
	 */
	void setStaged() {
		state[1] = state[0] = 0L;
		state[2] = state[3] = 0L;
		state[4] = createFloat(1000); // start off idling
		state[5] = 0L; // and straight
		doingStaging = 0;
	}

	// Simulates the whole opponent race and records its finish time
	void runAIOpponentRace() {
		// Set before reset so reset skips the random initial steering impulse.
		isAIRacer = true;
		
		// 0.1 s in fixed point.
		long dt = 100000;  //0.1;
		
		reset();
		gameData.computeCurrentAIValues();

		while (!crossedFinishLine()) {
			integrate(dt);
			shiftAI();
		}
		System.out.println("Opponent: time after crossed = "+timeAfterCrossed);

		// At this point prevDowntrack is before the line and getDistance is past it, which is what
		// findFinishTime's interpolation needs.
		findFinishTime(dt);
		
		reactionTime = gameData.currAIReactionTime;
		System.out.println("Opponent: reaction time after crossed = "+reactionTime);

		// Adjust finishTime by reaction time
		finishTime += reactionTime;
		racingStats[12] = reactionTime;
		
	}

	/** Uses distance values both before and after the finish line to estimate finish time.
	 * 
	 */
	void findFinishTime(long dt) {
		finishTime = interpolate(prevDowntrack, getDistance(), gameData.getRaceLength(), time, dt);
	}

	/**
	 * Start of the step (time - dt) plus the fraction of the step at which callOutDT was reached.
	 * For example, prev 95, current 105, call-out 100, time 2.0 and dt 0.1 give 1.95. Passing a
	 * speed as time and the speed change as dt yields the interpolated speed instead. currentDT
	 * must differ from prevDT.
	 */
	static long interpolate(long prevDT, long currentDT, long callOutDT, long time, long dt) {
		//   when distance reached
				return time - dt + Utils.mul(Utils.div((callOutDT - prevDT), (currentDT - prevDT)), dt);
	}

	/**
	 * The else-if chain checks distance markers in order, so each step looks only for the next
	 * unrecorded one. The 60 and 100 mph markers run in a separate chain. Each marker is recorded
	 * on the step that crosses it, using the values integrate saved before the step.
	 */
	void checkStats(long dt) {
		long currentDistance = getDistance();
		long currentSpeedMPH = getSpeedMPH();
				
		if (!statsFound[0]) {
			if ((currentDistance > gameData.CALL_OUT_60FT) && (prevDowntrack <= gameData.CALL_OUT_60FT)) {
				racingStats[0] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_60FT, time, dt);
				racingStats[1] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_60FT, currentSpeedMPH, currentSpeedMPH - prevSpeedMPH);
				statsFound[0] = true;
				statsFound[1] = true;
			}
		} else if (!statsFound[2]) {
			if ((currentDistance > gameData.CALL_OUT_330FT) && (prevDowntrack <= gameData.CALL_OUT_330FT)) {
				racingStats[2] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_330FT, time, dt);
				racingStats[3] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_330FT, currentSpeedMPH, currentSpeedMPH - prevSpeedMPH);
				statsFound[2] = true;
				statsFound[3] = true;
			}
			
		} else if (!statsFound[4]) {
			if ((currentDistance > gameData.CALL_OUT_660FT) && (prevDowntrack <= gameData.CALL_OUT_660FT)) {
				racingStats[4] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_660FT, time, dt);
				racingStats[5] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_660FT, currentSpeedMPH, currentSpeedMPH - prevSpeedMPH);
				statsFound[4] = true;
				statsFound[5] = true;
			}
		} else if (!statsFound[6]) {
			if ((currentDistance > gameData.CALL_OUT_1000FT) && (prevDowntrack <= gameData.CALL_OUT_1000FT)) {
				racingStats[6] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_1000FT, time, dt);
				racingStats[7] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_1000FT, currentSpeedMPH, currentSpeedMPH - prevSpeedMPH);
				statsFound[6] = true;
				statsFound[7] = true;
			}
		} else if (!statsFound[10]) {
			if ((currentDistance > gameData.CALL_OUT_1320FT) && (prevDowntrack <= gameData.CALL_OUT_1320FT)) {
				racingStats[10] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_1320FT, time, dt);
				racingStats[11] = interpolate(prevDowntrack, currentDistance, gameData.CALL_OUT_1320FT, currentSpeedMPH, currentSpeedMPH - prevSpeedMPH);
				statsFound[10] = true;
				statsFound[11] = true;
			}
		}

		if (!statsFound[8]) {
			if ((currentSpeedMPH > gameData.CALL_OUT_60MPH) && (prevSpeedMPH <= gameData.CALL_OUT_60MPH)) {
				racingStats[8] = interpolate(prevSpeedMPH, currentSpeedMPH, gameData.CALL_OUT_60MPH, time, dt);
				statsFound[8] = true;
			}
		} else if (!statsFound[9]) {
			if ((currentSpeedMPH > gameData.CALL_OUT_100MPH) && (prevSpeedMPH <= gameData.CALL_OUT_100MPH)) {
				racingStats[9] = interpolate(prevSpeedMPH, currentSpeedMPH, gameData.CALL_OUT_100MPH, time, dt);
				statsFound[9] = true;
			}
		}
	}

	
	/**
	 * Adds reaction time to each recorded split time. Entries still zero mean the marker was not
	 * reached and stay zero; speed slots are untouched.
	 */
	void addReactionTime() {
		racingStats[12] = reactionTime;
		if (racingStats[0] > 0) {
			racingStats[0] += reactionTime;
		}
		if (racingStats[2] > 0) {
			racingStats[2] += reactionTime;
		}
		if (racingStats[4] > 0) {
			racingStats[4] += reactionTime;
		}
		if (racingStats[6] > 0) {
			racingStats[6] += reactionTime;
		}
		if (racingStats[8] > 0) {
			racingStats[8] += reactionTime;
		}
		if (racingStats[9] > 0) {
			racingStats[9] += reactionTime;
		}
		if (racingStats[10] > 0) {
			racingStats[10] += reactionTime;
		}

		
	}

	/**
	 * Side effect: stores the current time in timeAfterCrossed once the car is past the race
	 * length.
	 */
	boolean crossedFinishLine() {
		if (getDistance() > gameData.getRaceLength()) {
			timeAfterCrossed = time;
			return true;
		} 
		return false;
	}


	/**
	 * The AI shifts out of gears 0 and 1 once rpm passes that gear's threshold in currAIRPMValues;
	 * higher gears are not left from here.
	 */
	private boolean shiftAI() {
		if (currentgear == 0) {
			if (getRpm() > gameData.currAIRPMValues[0]) {
				return shiftGear();
			}
		} else if (currentgear == 1) {
			if (getRpm() > gameData.currAIRPMValues[1]) {
				return shiftGear();
			}
		}
		return false;
	}


	/**
	 * In the top gear a shift request throws the chute instead and returns false.
	 */
	boolean shiftGear() {
		if (currentgear < (numGears-1)) {
			currentgear++;
			return true;
		} else {
			throwChute();
			return false;
		}
	}

	/**
	 * Only the first throw has effect: the aerodynamic coefficient is multiplied by 30 for the
	 * chute's drag.
	 */
	void throwChute() {
		if (chuteState == 0) {
			chuteState = 1;
			Caero = 30*Caero;
		}
	}
	
	/**
	 * Flips between 1 and -1 and returns the value before the flip.
	 */
	int toggleChute() {
		int prevToggle = chuteToggle;
		if (chuteToggle == 1) chuteToggle = -1;
		else chuteToggle = 1;
		return prevToggle;
	}
 
	/**
	 * Button 1 revs up: 1000 rpm plus 10 rpm per held millisecond, capped at 11000, with the peak
	 * tracked in maxrpm; for example, 500 ms gives 6000. Button 2 lets rpm fall from that peak by
	 * 2 rpm per millisecond, floored at 1000. Other button values change nothing.
	 */
	void setRpmFromMillis(long millis, int racerButton) {
		if (racerButton == 1) {
			long rpm = 1000000000L + millis * 10000000L;
			if (rpm > 11000000000L) rpm = 11000000000L;
			if (rpm > maxrpm) maxrpm = rpm;
			state[4] = rpm;
		} else if (racerButton == 2) {
			long rpm = maxrpm - millis*2000000L;
			if (rpm < 1000000000L) rpm = 1000000000L;
			state[4] = rpm;
		}
		
	}

	/**
	 * Also multiplies rolling resistance by 20 so the crashed car slows quickly; integrate calls
	 * this once per crash.
	 */
	void handleCrash() {
		racingFlags[1] = true;
		canSteer = false;
		state[3] = 0;
		state[5] = 0;
		Crr = 20*Crr;
	}
	
	/**
	 * Stops steering and lateral motion; deriv withholds drive torque while the flag is set.
	 */
	void handleDisqualify() {
		racingFlags[0] = true;
		canSteer = false;
		state[3] = 0;
		state[5] = 0;
	}
	
	
	
	private static long createFloat(long f) {
		return Utils.createFloat(f);
	}

	private static long mul(long f1, long f2) {
		return Utils.mul(f1,f2);
	}
	
	private static long div(long f1, long f2) {
		return Utils.div(f1,f2);
	}
	
	
	private static long inv(long f1) {
		return Utils.inv(f1);
	}
	
	void printState(long[] s, long time) {
		System.out.println("Time (sec): "+time);
		System.out.println("    X and Y in m = "+s[0]+", "+s[1]);
		System.out.println("    VX and VY in m/s = "+s[2]+", "+s[3]);
		long mphx = mul(s[2],MPS_2_MPH);
		long mphy = mul(s[3], MPS_2_MPH);
		System.out.println("    VX and VY in MPH = "+mphx+", "+mphy);
		System.out.println("    RPM and theta = "+s[4]+", "+s[5]);
	}

	void printDeriv(long[] s) {
		System.out.println("Deriv vector");
		System.out.println("    dX and dY = "+s[0]+", "+s[1]);
		System.out.println("    dVX and dVY = "+s[2]+", "+s[3]);
		System.out.println("    dRPM and dtheta = "+s[4]+", "+s[5]);
	}

}
