/*
 * Turns touch gestures on a 360 view into pan, tilt, zoom and roll values and redraws after each
 * change. onTouchEvent feeds every event through a GestureDetectorCompat to the inner listener,
 * which drags, pinches, rotates and flings these values. drawView clamps them by mount and shape
 * before the base class draws, and setPTZs hands them to VRSoftJNI. A Handler, bound to the looper
 * of the thread that creates the object, runs the later work: fling steps posted from a worker
 * thread, a settle step 120 after a mount-0 release, and the double-tap shape switch. Decelerating
 * animations held in mGrandAnimation ease zoom and tilt back into bounds, and a new touch cancels
 * them.
 */
package com.sytavel.vrsoft;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class VRSoftEvent360 extends VRSoftEvent{
	/**
	 * Message codes for mHandler: MESSAGE_ADJUST runs adjustGraphic and MESSAGE_SWITCH_SHAPE steps
	 * the GL view to its next shape.
	 */
	private final int MESSAGE_ADJUST = 0x101;
	private final int MESSAGE_SWITCH_SHAPE = 0x102;
	private static final String TAG = "XMVREvent";
	private int touchEventFingerCount = 0; //触摸手指个数
	private DewarperGestureListener mDewarperGestureListener = null;
	private GestureDetectorCompat mDetector = null;
	private GrandAnimation mGrandAnimation = null;
	/**
	 * Worker thread of the current fling; onTouchEvent interrupts and clears it, and each posted
	 * step compares itself against it.
	 */
	private Thread mFlingThread = null;
	private double pan = 0.0f;
	private boolean ready = false;
	private double roll = 0.0f;
	private double textureScale = 1.0f;
	private double tilt = 0.0f;
	private double wallAngle = 0.0f;
	/**
	 * Starts at 180, but drawView clamps it to at most 90 before anything is drawn.
	 */
	private double zoom = 180.0f;
	/**
	 * Mounts 0 to 3 choose the ranges in checkRange and the defaults in goToDefaultPosition;
	 * flings and the forced zoom-out run only under mount 0.
	 */
	private int mMount = 0;
	/**
	 * Changed only through setShape; the double-tap switch changes the GL view's shape, not this
	 * field.
	 */
	private int mShape = 0;
	/**
	 * Starts as UP so that the first ACTION_DOWN is accepted.
	 */
	private int mLastAction = MotionEvent.ACTION_UP;
	private boolean mEnterForceZoomOut = false; //是否处于强制缩小动画过程
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_ADJUST:
				adjustGraphic();
				break;
				
			case MESSAGE_SWITCH_SHAPE:
				if(mGLSurfaceView!=null) {
					// 双击依次切换显示形状
					if(mMount == 0) {
						if(mShape == 0)
							mGLSurfaceView.setShape(5);
						else if(mShape == 3)
							mGLSurfaceView.setShape(0);
						else if(mShape == 5)
							mGLSurfaceView.setShape(1);
						else if(mShape == 1)
							mGLSurfaceView.setShape(2);
						else if(mShape == 2)
							mGLSurfaceView.setShape(3);
					}
					else if(mMount == 1) {
						if(mShape == 0)
							mGLSurfaceView.setShape(5);
						else 
							mGLSurfaceView.setShape(0);
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	public VRSoftEvent360(Context ctx, VRSoftGLView vrSoftGLView, int shape) {
		super(ctx, vrSoftGLView, shape);
		mDewarperGestureListener = new DewarperGestureListener();
		mDetector = new GestureDetectorCompat(ctx, mDewarperGestureListener);
	}
	
	public void setCameraMount(int i) {
		mMount = i;
	}
	public int getCameraMount() {
		return mMount;
	}
	
	public void setShape(int i) {
		mShape = i;
	}
	public int getShape() {
		return mShape;
	}
    /**
     * Clamps the view values in place before every draw. Mounts 2 and 3 bound pan, tilt and zoom;
     * the others leave pan free and pick the tilt range by shape, with shapes 1 to 4 pinning zoom
     * to 90. Example: mount 0, shape 1, tilt 120 becomes 100 and zoom becomes 90.
     */
    private void checkRange() {
    	if (mMount == 2 || mMount == 3) 
    	{
            pan = pinToRange(pan, 0.0, 180.0);
            tilt = pinToRange(tilt, 0.0, 180.0);
            zoom = pinToRange(zoom, 5.0, 90.0);        		
    	}
    	else 
    	{
            if (mShape == 0) {
                tilt = pinToRange(tilt, 0.0, 85.0);
                zoom = pinToRange(zoom, 5.0, 90.0);
            }
            else if (mShape == 1) {
                tilt = pinToRange(tilt, 60.0f, 100.0f);
                zoom = 90.0;
            }
            else if (mShape == 2) {
                tilt = pinToRange(tilt, -100.0f, -60.0f);
                zoom = 90.0;
            }
            else if (mShape == 3) {
                tilt = pinToRange(tilt, -45.0f, 45.0f);
                zoom = 90.0;
            }
            else if (mShape == 4) {
                tilt = pinToRange(tilt, -10.0f, 10.0f);
                zoom = 90.0;
            }
            else {
            	tilt = pinToRange(tilt, 0.0, 85.0);
                zoom = pinToRange(zoom, 5.0, 90.0);
            }
    	}
	}
    
    @Override
    public void drawView() {
    	// Clamping first means every drawing path (scroll, fling step, animation frame, default
    	// position) sends in-range values.
    	checkRange();
    	super.drawView();
    }
    
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 // A new DOWN is swallowed, without updating mLastAction, unless the last handled action
		 // was UP.
		 if(event.getAction() == MotionEvent.ACTION_DOWN && mLastAction != MotionEvent.ACTION_UP) {
			 return true;
		 }
		 mLastAction = event.getAction();
		 int pointCount = event.getPointerCount();
		 if(mHandler!=null) {
			 // A pending settle is cancelled so it cannot fire in the middle of this gesture.
			 mHandler.removeMessages(MESSAGE_ADJUST);
		 }
		 // Any touch also stops a running fling, and the steps it has already handed on are dropped.
		 if(mFlingThread!=null) {
			 mFlingThread.interrupt();
			 mFlingThread = null;
		 }
		 // Returning here also keeps the event from the detector, so a pinch that started the
		 // zoom-out gets no more scroll updates until the animation ends.
		 if(mEnterForceZoomOut) { //正在演示缩小动画的过程中，不处理event
			 return true;
		 }
		 if(mGrandAnimation!=null) {
			 // A running ease is stopped so it no longer overwrites the values the finger now
			 // controls.
			 mGrandAnimation.cancel();
			 mGrandAnimation = null;
		 }
		 
		 Log.d(TAG, " onTouch : action = " + event.getAction());
		 Log.d(TAG, " onTouch : touchEventFingerCount = " + touchEventFingerCount+ " pointerCount = "+pointCount);
		
		// On a second finger, the negative distance makes onScroll take the next spread as its
		// reference, and the pinch scales from the current zoom.
		if (touchEventFingerCount == 1 && pointCount == 2) { 
			// 1->2
			mDewarperGestureListener.initialTwoFingerDistance = -1.0;
			mDewarperGestureListener.zoomBaseValue = zoom;
		}
		// When one finger lifts, the drag restarts from the remaining finger and the current pan
		// and tilt, so the view does not jump.
		if (touchEventFingerCount == 2 && pointCount == 1) { 
			// 2->1
	  		mDewarperGestureListener.startX = event.getX();
	        mDewarperGestureListener.startY = event.getY();
	        mDewarperGestureListener.panBaseValue = pan;
	        mDewarperGestureListener.tiltBaseValue = tilt;
		} 
		
		touchEventFingerCount = pointCount;
		
		mDetector.onTouchEvent(event); 
		if(event.getAction() == MotionEvent.ACTION_UP && mMount == 0) { // 处理手指离开事件
			if(mHandler!=null) {
				// Only for mount 0 is adjustGraphic run 120 after release, or after the last step of a fling.
				mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST, 120);
			}
		}
		return true;
	}
	
	/**
	 * Settle step, for shape 0 only. When zoom sits exactly at 90 with tilt above 0, zoom is first
	 * eased (start gets 90, 20 and 200) and the tilt edge is applied when that ends; otherwise the
	 * edge is applied at once.
	 */
	private void adjustGraphic() {
		if(mShape == 0) {
			if(zoom == 90 && tilt > 0) { //执行zoom渐变效果
				mGrandAnimation = new GrandAnimationDecelerate(new GrandAnimation.GrandAnimationListener() {
					@Override
					public void onGrandAnimationUpdate(double value) {
						zoom = value;
						drawView();
					}
					@Override
					public void onGrandAnimationFinished() {
						adjustEdge();
					}
				});	
				mGrandAnimation.start(90, 20, 200);
				return;
			}
			
			adjustEdge();
		}
	}
	
	/**
	 * Highest tilt kept after settling: 90 minus zoom minus 5, so zoom 20 gives 65 and zoom 90
	 * gives -5.
	 */
	public double getTiltEdge() {
		return 90-zoom-5;
	}
	
	/**
	 * A tilt past the edge is eased down to it with a length argument of 500; at or below the edge
	 * nothing happens. Example: zoom 20 and tilt 80 ease to 65.
	 */
	private void adjustEdge() {
		double tiltEdge = getTiltEdge();
		if(tilt > tiltEdge) {
			mGrandAnimation = new GrandAnimationDecelerate(new GrandAnimation.GrandAnimationListener() {
				
				@Override
				public void onGrandAnimationUpdate(double value) {
					tilt = value;
					drawView();
				}
				
				@Override
				public void onGrandAnimationFinished() {

				}
			});	
			mGrandAnimation.start(tilt, tiltEdge, 500);
		}
	}
	
	/**
	 * Eases zoom from its current value back to 90 while mEnterForceZoomOut makes onTouchEvent
	 * ignore input; when done the flag clears and the tilt edge is applied.
	 */
	private void enterForceZoomOut() {
		mEnterForceZoomOut = true;
		mGrandAnimation = new GrandAnimationDecelerate(new GrandAnimation.GrandAnimationListener() {
			@Override
			public void onGrandAnimationUpdate(double value) {
				zoom = value;
				drawView();
			}
			@Override
			public void onGrandAnimationFinished() {
				mEnterForceZoomOut = false;
				adjustEdge();
			}
		});	
		mGrandAnimation.start(zoom, 90, 200);
	}
	
	@Override
	public void setPTZs() {
		// Pushes all five view values through the native handle in one call.
		VRSoftJNI.setPTZ(mVRSoftHandle, pan, tilt, zoom, roll, wallAngle);
	}
	
	@Override
	public void goToDefaultPosition(){
		pan = 90.0f;
		zoom =90.0f;
		if(mMount == 0){
			if(mShape == 1){
				tilt = 75;
			}else if(mShape == 2){
				tilt = -75;
			}else{
				tilt  = 0;
			}
			
		}else if(mMount == 1){
			tilt = 90;
		}else if(mMount == 2){
			tilt = 90;
		}else if(mMount == 3){
			tilt = -90;
		}
		drawView();
	}

    private double pinToRange(double v, double low, double high) {
        if (v < low) {
            v = low;
        }
        if (v > high) {
            v = high;
        }
        return v;
    };
    
	@Override
	public boolean needContinue() {
		return false;
	}
	
	/**
	 * Keeps the values from gesture start so onScroll sets pan, tilt, zoom and roll from the total
	 * finger movement rather than summing per-event deltas; onTouchEvent rebases its fields when
	 * the finger count changes.
	 */
	class DewarperGestureListener extends GestureDetector.SimpleOnGestureListener {
		private double zoomBaseValue;
			public double initialTwoFingerDistance = -1.0;
		    public double startX = 0.0;
		    public double startY = 0.0;
		    public double rollBaseValue;
		    public double panBaseValue;
		    public double tiltBaseValue;
		    public float rotationAngle;
		    public float rotationStartAngle;
		    public boolean zooming;
		    public boolean rotating;
		    public boolean rotationFirstMeasurement;
		    
		    /**
		     * Angle of the line from the first point to the second in degrees, from -180 to 180 by
		     * atan2; (0,0) to (0,10) gives 90.
		     */
		    private float angleBetweenPoints( float x1, float y1, float x2, float y2 )
		    {
		       float deltaX = x2 - x1;
		       float deltaY = y2 - y1;
		       float angleInDegrees = (float) ((180 * Math.atan2( deltaY, deltaX))/Math.PI);
		       return angleInDegrees;
		    }

		    @Override
		    public boolean onDown(MotionEvent event) {
		        Log.v(TAG, "DewarperGestureListener.onDown");
		        startX = event.getX();
		        startY = event.getY();
		        panBaseValue = pan;
		        tiltBaseValue = tilt;
		        zoomBaseValue = zoom;
		        initialTwoFingerDistance = -1.0;
		        zooming = false;
		        rotating = false;
		        rotationFirstMeasurement = true;
		        rotationStartAngle = 0.0f;
		        rollBaseValue = roll;
		        return true;
		    }
		    

		    @Override
		    public boolean onFling(MotionEvent event1, MotionEvent event2, final float velocityX, final float velocityY) {
		        Log.v(TAG, "DewarperGestureListener.onFling; velocity(" + velocityX + ", " + velocityY);
		
		        mFlingThread = new Thread(new Runnable() {  
		            public void run() {  
		              final Thread flingThread = Thread.currentThread();
		              Log.v("DewarperGestureListener", "flingThread");
		              // 惯性滑动只在 mount 为 0 时处理
		              if ( getCameraMount() != 0 )
		                return;
		              double deceleration = 0.94;
		              double decelerationDegree = 0.01;
		              
		              int maxStep = 25;
		              
		              double sensitivityRatio = zoom / 360.0;
		              double pct = 1024.0 / mGLSurfaceView.getWidth();
		              sensitivityRatio = sensitivityRatio * pct;
		              
		              double xSpeed = velocityX / 100.0;
		              double ySpeed = velocityY / 100.0;
		              
		              for (int counter = 0; counter < maxStep; ++counter)
		              {
			              // Each step is handed to the main thread, which drops it once a touch has
			              // stopped this fling, and which holds the post-release adjustment until the
			              // fling is over.
			              final double panStep = sensitivityRatio * xSpeed * -1;
			              final double tiltStep = sensitivityRatio * ySpeed * -1;
			              mHandler.post(new Runnable() {
			            	  public void run() {
			            		  // Drops this step if a touch cleared mFlingThread or a newer
			            		  // fling replaced it.
			            		  if (mFlingThread != flingThread)
			            			  return;
			            		  // Pan moves against the fling velocity and tilt moves with it,
			            		  // the same directions a mount-0 drag gives in onScroll.
			            		  pan = pan + panStep;
			            		  tilt = tilt - tiltStep;
			            		  drawView();
			            		  mHandler.removeMessages(MESSAGE_ADJUST);
			            		  mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST, 120);
			            	  }
			              });
			              xSpeed *= deceleration;
			              ySpeed *= deceleration;
			              deceleration -= decelerationDegree;
	            
			              try {
			            	  Thread.sleep(20);
			              }
			              catch( InterruptedException ex) {
			            	  // An interrupt from onTouchEvent ends the loop early.
			            	  break;
			              }
		              }
		            }
		          });
		        mFlingThread.start();
		
		        return true;
		    }

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				Log.v(TAG, "DewarperGestureListener.onDoubleTapEvent");
				if(mHandler!=null) {
					mHandler.removeMessages(MESSAGE_SWITCH_SHAPE);
					mHandler.sendEmptyMessageDelayed(MESSAGE_SWITCH_SHAPE, 120);
				}
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.v(TAG, "DewarperGestureListener.onSingleTapConfirmed");
				return true;
			}
	
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		        Log.v(TAG, "DewarperGestureListener.onScroll");
		        boolean ret = false;
		
		        if(e2 != null)
		        {
			        switch(e2.getPointerCount())
			        {
			        // Pan and tilt come from the total offset since startX and startY, scaled like
			        // a fling, with mount 0 inverting the direction. Zoom 90 on a 1024-wide view
			        // gives 0.25, so 100 px to the right under mount 0 sets pan to its base minus
			        // 25.
			        case 1: 
			        	double dir = getCameraMount() == 0 ? -1.f : 1.f;
	                    double sensitivityRatio = zoom / 360.0;
	                    double pct = 1024.0 / mGLSurfaceView.getWidth();
	                    sensitivityRatio *= pct;
	                    pan = panBaseValue + (e2.getX() - startX) * dir * sensitivityRatio;
	                    tilt = tiltBaseValue - (e2.getY() - startY) * dir * sensitivityRatio;
	                    drawView();
	                    ret = true;
			        	break;
			        case 2:      // Pinch Zoom/Rotation
			        	// Uses pointers 0 and 1; zoom is the base divided by the spread ratio, so
			        	// doubling the distance takes 90 to 45.
			        	MotionEvent.PointerCoords pc0 = new MotionEvent.PointerCoords();
			        	MotionEvent.PointerCoords pc1 = new MotionEvent.PointerCoords();
			        	e2.getPointerCoords(0, pc0);
			        	e2.getPointerCoords(1, pc1);
			        	double xDist = pc1.x - pc0.x;
			        	double yDist = pc1.y - pc0.y;
			        	double currentDist = Math.sqrt( ( xDist * xDist ) + ( yDist * yDist ) );
			
			        	// The first two-finger scroll sets the reference; a start under 250 px
			        	// locks the gesture into zooming.
			        	if ( initialTwoFingerDistance < 0.0 )
			        		{
			        				initialTwoFingerDistance = currentDist;
			        			if ( initialTwoFingerDistance < 250 )
			        				zooming = true;        // fingers starting too close for rotation
			        		}
			
			        	double ratio = currentDist / initialTwoFingerDistance;
			
                        zoom = zoomBaseValue / ratio;
			
                        if (rotating == false && ratio > 1.2) {
			        			zooming = true;      // fingers moved farther apart so it's a zoom
                        }

                        // Rotation is measured only while not zooming: the first pass records the
                        // start angle, and a later pass with the spread within 10% and the angle
                        // moved over 10 degrees switches to rotating.
                        if(zooming == false)
                        {
				        	if(rotationFirstMeasurement == false)
				        	{
				        		rotationAngle = angleBetweenPoints( pc0.x, pc0.y, pc1.x, pc1.y );
				        		if(ratio < 1.1 && ratio > 0.9 && Math.abs(rotationAngle - rotationStartAngle) > 10.0)
				        			rotating = true;
				        	}
				        	else
				        	{
				        		rotationFirstMeasurement = false;
				        		rotationStartAngle = angleBetweenPoints( pc0.x, pc0.y, pc1.x, pc1.y );
				        	}
                        }

			        	if ( zooming == true )
				        	rotationAngle = 0.0f;
			
			        	// Rotating holds zoom at its base and adds the angle change to the roll
			        	// from gesture start.
			        	if ( rotating == true )
			        		{
                                zoom = zoomBaseValue;
			        			roll = rollBaseValue + (rotationAngle - rotationStartAngle);
			        		}
			
			        	drawView();
			
			        	// Pinching in under mount 0 past 70 (after clamping) starts the forced
			        	// ease back to 90; a base of 60 and a ratio of 0.8 give 75, which triggers
			        	// it.
			        	if ( getCameraMount() == 0 &&
                                zoom > zoomBaseValue && zoom > 70 ) {
                            enterForceZoomOut();
			        	}
			        	ret = true;
			        	break;
			        // Three or more fingers change nothing but still consume the event.
			        default:
			        	ret = true;
			        	break;            
			        }
		        }
		        else
			        Log.e(TAG, "DewarperGestureListener.onScroll - e2 is null");
		
		        return ret;
		    }    	
	    }
}
