import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.video.Capture;

/**
 * DelayVideo
 * 
 * Delays a portion of a live video image, depending on selected
 * blend type. 
 *
 * Keys:
 * 1,2,3,4,5,6   change delay function map type
 * n,m           change delay function anchor (center,mouse)
 * shift         toggle saving
 *
 */

public class DelayVideo extends PApplet {	

	Capture camera;
	
	static int fps = 15;
	
	PImage timeBuffer[];		// buffer of past images for temporal reference
	final int timeBufferSize = 60;
	final int likelySize = 4; // size of frame subset to determine most likely
	final int blendLevels =  16;
	final int blendLevelsL2 = 4;
	final int blendLevelsMASK = 15;	
	
	final int scale = 120;
	
	final int screenscale = 1;
	final int vvw = screenscale * 480;
	final int vvh = screenscale * 360;
	final int svw = screenscale * 480;
	final int svh = screenscale * 360;
	final int vwo2 = vvw / 2;
	final int vho2 = vvh / 2;	
	
	int cw,ch;
	boolean newFrame = false;
	int saving = 0;
	int iBuffer;
	int[] blendMap;
	int functionType,blendType;
	boolean checkery;
	
	PFont myFont;
	

  	public void setup() {
	  // The height is 360 for the video plus 16 for the label strip drawn below it.
	  size(480, 376);
	  // The name of the library used for this video is video	  
	  
	  String[] cameras = Capture.list();
	  
	  if (cameras.length == 0) {
	    println("There are no cameras available for capture.");
	    exit();
	  }
	  println("Available cameras:");
	  for (int i = 0; i < cameras.length; i++) {
	    println(cameras[i]);
	  }
	    
	  // The settings are defined based on the text in the list
	  camera = new Capture(this, vvw, vvh, "Built-in iSight", fps);
	    
	  // Start capturing the images from the camera
	  camera.start(); 
	  
	  // The buffers are preallocated so draw can index every slot before 60 frames have arrived.
	  timeBuffer = new PImage[timeBufferSize];
	  for(int i=0;i<this.timeBufferSize;i++)
		  timeBuffer[i] = new PImage(vvw,vvh);
	  iBuffer = 0;
	  cw = vwo2;
	  ch = vho2;

	
	  myFont = createFont("Arial", 14);
	  fill(64,64,64);
	  textFont(myFont);
	  
	  functionType = 0;
	  blendType = 0;
	  checkery = false;
	  
	  setupBlendMap();
	  
	}

	
	public void setupBlendMap(){		  
		float r,vw,vh,fr,fv1,fv2;
		
		blendMap = new int[svw*svh];

		if(functionType==0){
			vw = svw;
			vh = svh;
			for(int ry=0;ry<vh;ry++)
			for(int vx=0;vx<vw;vx++){
				int k = ry*svw+vx;
				// Each axis is normalised by its own size, so the equal-delay rings are ellipses
				// matching the frame's aspect.
				fv1 = (vx - cw) / vw;
				fv2 = (ry - ch) / vh;
				r = sqrt(fv1*fv1+fv2*fv2);
				if(r<0.1f) fr = 0.0f;
				else fr = pow(lerp(0,1,min(r-0.10f,0.99f)),0.6f);
				// The scale is 16*59 = 944. For example, r = 0.5 gives 0.4^0.6 ≈ 0.577, which maps
				// to 544 and an offset of 34. Inside r < 0.1 the map is 0, the oldest frame.
				blendMap[k] = (int) (blendLevels*(timeBufferSize-1) * min(1.0f,fr));
			}		
		}

	    
		if(functionType==1){
			vw = svw;
			vh = svh;
			for(int ry=0;ry<vh;ry++)
			for(int vx=0;vx<vw;vx++){
				int k = ry*svw+vx;
				fv1 = (vx - 0.5f*vw) / (0.5f*vw);
				fr = lerp(0,1,min(abs(fv1),0.99f));
				blendMap[k] = (int) (blendLevels*(timeBufferSize-1) * min(1.0f,fr));
			}		
		}
		 
		if(functionType==2){
			vw = svw;
			vh = svh;
			for(int ry=0;ry<vh;ry++)
			for(int vx=0;vx<vw;vx++){
				int k = ry*svw+vx;
				fv1 = ry / (vh);
				fr = lerp(0,1,max(0,min(fv1,0.99f)));
				blendMap[k] = (int) (blendLevels*(timeBufferSize-1) * min(1.0f,fr));
			}		
		}
		 
		if(functionType==3){
			vw = svw;
			vh = svh;
			for(int k=0; k<svw*svh; k+=svw)
			for(int vx=0;vx<vw;vx++){
				int k2 = k + vx;
				// This map is sampled from the current camera pixels only when the type is chosen.
				// It is not rebuilt per frame.
				fv1 = brightness(camera.pixels[k2]) / 256.0f;
				fr = lerp(0,1,max(0,min(fv1,0.99f)));
				blendMap[k2] = (int) (blendLevels*(timeBufferSize-1) * min(1.0f,fr));
			}
		}

		if(functionType==4){
			vw = svw;
			vh = svh;
			int check = blendLevels*(timeBufferSize-1);
			for(int ry=0;ry<vh;ry++)
			for(int vx=0;vx<vw;vx++)
			{
			 int k = ry * svw + vx;
			 if((vx+ry)%2 == 0) blendMap[k] = 0;
			 else blendMap[k] = check;
			}		
		 }

		if(functionType==5){
			int b1,b2;
			int j,j2,kbL1;
			
			for(int k=0; k<vvw*vvh; k+=vvw)
			for(int vx=0;vx<vvw;vx++){
				int k2 = k + vx;
				// find most closely matching frame
				int avg1 = 0; 
				// This averages the four oldest buffered frames at this pixel.
				for (j2=iBuffer;j2<iBuffer+likelySize;j2++){
					j = j2 % timeBufferSize;
					avg1 += brightness(timeBuffer[j].pixels[k2]);
				}
				avg1 /= likelySize;
				b2 = abs((int) brightness(timeBuffer[iBuffer % timeBufferSize].pixels[k2]) - avg1);
				kbL1 = 0;	
				int bmax = 0, bcheck = 0;	
				for (j2=iBuffer+1;j2<iBuffer+likelySize;j2++){
					j = j2 % timeBufferSize;
					b1 = (int) brightness(timeBuffer[j].pixels[k2]);
					bmax = max(b1,bmax);
					bcheck = abs( b1 - avg1 );
					if(bcheck<b2){
						b2 = bcheck;
						kbL1 = j2 - iBuffer;
					}
				}	
				// kbL1 is in 0..3. Shifting restores blend units. The value -1 tells draw to paint
				// the fixed colour.
				if(bmax>1)	blendMap[k2] = (kbL1<<blendLevelsL2);
				else blendMap[k2] = -1;
			}
			
		}

		
	}

	
	public void captureEvent(Capture c) {
		c.read();
		// Save the new frame into the right part of the buffer
		timeBuffer[iBuffer].copy(c, 0, 0, vvw, vvh, 0, 0, vvw, vvh);
		iBuffer++;
		if (iBuffer >= timeBufferSize) iBuffer = 0;
		// draw redraws only after a capture sets this.
		newFrame = true;		
	}

	
	public void draw() {
		int x1,y1,jTime,k;
		
		if (newFrame) {		
			noStroke();
		  
			// Select one of the pre-set blend functions, either image-based or content based
			// Change the center of the blend, depending on mouse location
			if( (blendType==1) && (functionType==0) ){
				cw = mouseX;
				ch = mouseY;
				setupBlendMap();
		    }
		    // This map depends on buffer content, so it is rebuilt every new frame.
		    if(functionType==5) setupBlendMap();
		  
      
		    // Accumulate the frame drawing
		    for (y1 = 0; y1 < vvh; y1++) {
		      for (x1 = 0; x1 < vvw; x1++) {
				  // The map uses the svw stride while pixels use vvw. These are only equivalent
				  // while both widths are equal.
				  k = y1 * svw + x1;
				  if(blendMap[k]>=0) {
					  // Map values count frames in steps of blendLevels, so shifting by
					  // blendLevelsL2 gives a 0-59 frame offset. iBuffer is the oldest slot, so 0
					  // shows the frame 60 captures old and 59 shows the newest.
					  jTime = ( (blendMap[k] >> blendLevelsL2) + iBuffer ) % timeBufferSize;
					  set(x1, y1, timeBuffer[jTime].pixels[k]);
				  }
				  else set(x1, y1, 0xfff08040);
		      }
			}

		    // Draw some helpful info on screen
		    drawLabel();
		  
		   	// When saving, write out a frame every frame
		   	if(saving==1) saveFrame("delay/####.tif");	
		   	newFrame = false;
		}
	}


	/**
	 * Respond to key presses.
	 * keyCode: SHIFT (toggle saving of frames)
	 * 1-6: select the delay function map type
	 * n,m: anchor the delay function at the center or the mouse
	 *
	 *  blendType,functionType
	 */
	
	public void keyPressed() {
	 println("key:" + keyCode + "  key:" + key);
	 // saving alternates between 0 and 1.
	 if(keyCode==SHIFT) saving = 1-saving;
	 if(key=='1'){ functionType = 0; setupBlendMap(); }
	 if(key=='2'){ functionType = 1; setupBlendMap(); blendType = 0; }
	 if(key=='3'){ functionType = 2; setupBlendMap(); blendType = 0; }
	 if(key=='4'){ functionType = 3; setupBlendMap(); blendType = 0; }
	 if(key=='5'){ functionType = 4; setupBlendMap(); blendType = 0; }
	 if(key=='6'){ functionType = 5; setupBlendMap(); blendType = 0; }
	 if(key=='n'){ blendType = 0; cw = vwo2; ch = vho2; setupBlendMap(); }
	 if(key=='m')	blendType = 1;
	}


	
	/**
	 * Draw information on screen
	 */
	
	public void drawLabel(){
	  fill(240,240,240);
	  rect(0,vvh,vvw,380);
	  fill(64,64,64);
	  String s0,s1,s2;
	  	  
	  switch(functionType){
	  case 0: s0 = "Circular"; break;
	  case 1: s0 = "Left+Right"; break;
	  case 2: s0 = "Bottom to Top"; break;
	  case 3: s0 = "Image Brightness"; break;
	  case 4: s0 = "Checkers"; break;
	  case 5: s0 = "MostLikely"; break;
	  default: s0 = "?"; break;
	  }

	  switch(blendType){
	  case 0: s1 = "center"; break;
	  case 1: s1 = "mouse"; break;
	  default: s1 = "?";
	  }

	  switch(saving){
	  case 0: s2 = "-"; break;
	  case 1: s2 = "Saving"; break;
	  default: s2 = "?";
	  }

	  String s = s0 + " " + s1 + " " + s2;
	  text(s, 15, vvh+14);

	}


	
	static public void main(String args[]) {
	
	    String[] appletArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "DelayVideo" };
	    if (args != null) {
	      PApplet.main(concat(appletArgs, args));
	    } else {
	      PApplet.main(appletArgs);
	    }  

	}
}
