/*
 * Decides whether a stream of readings has settled, comparing each new reading only with the
 * previous one. It uses two dead zones: steps below the small zone count toward stable, and a step
 * above the large zone drops a stable state. The listener is told about each change in state that
 * check() makes.
 */
package com.galrero.android.skaleutils.Controller;

public class WeightStableChecker {

	private static final float DEAD_ZONE_S = 0.2f;
	private static final float DEAD_ZONE_L = 0.3f;
	private static final int STABLE_WAIT = 5;
	
	private float mDeadZoneS = DEAD_ZONE_S;
	private float mDeadZoneL = DEAD_ZONE_L;
	private int mStableCnt;
	
	private boolean mIsStable = false;
	private float mPrevValue;
	
	private Listener mListener;
	public interface Listener{
		void onStableChange(boolean isStable);
	}
	
	public WeightStableChecker(Listener listener){
		mListener = listener;
	}
	
	/**
	 * The large zone is always 1.5 times the small one, so 0.2 gives 0.3, the same as the
	 * defaults.
	 */
	public void setStableDeadZone(float dz){
		mDeadZoneS = dz;
		mDeadZoneL = dz * 1.5f;
	}
	
	public boolean isStable(){
		return mIsStable;
	}
	
	/**
	 * The listener is not notified, and clearing the count means the state can only become stable
	 * again after six more small steps.
	 */
	public void setUnstable(){
		mIsStable = false;
		mStableCnt = 0;
	}
	
	/**
	 * A step between the two zones neither counts nor resets, so stability needs more than five
	 * small steps since the last reset, not five in a row. With the defaults, steps 0.1, 0.25, 0.1
	 * give a count of 2. The first call compares against 0 because mPrevValue starts at 0.
	 */
	public boolean check(float value){
		float diff = Math.abs(mPrevValue - value);
		if(mIsStable){
			// unstable test
			if(diff > mDeadZoneL){
				mIsStable = false;
				mStableCnt = 0;
				if(mListener != null){
					mListener.onStableChange(false);
				}
			}
		}else{
			// stable test
			if(diff < mDeadZoneS){
				mStableCnt++;
				if(mStableCnt > STABLE_WAIT){
					mIsStable = true;
					if(mListener != null){
						mListener.onStableChange(true);
					}
				}
			}else if(diff > mDeadZoneL){
				// jumped
				mStableCnt = 0;
			}
		}
		
		mPrevValue = value;
		return mIsStable;
	}
	
}
