/*
 * Plays short audio resources from a fixed resource folder, caching each file's bytes by full path
 * after the first load. Each call builds a fresh audio stream from those bytes, converts it to
 * signed PCM if needed, and starts it on a new Clip that closes itself when playback stops.
 */
package com.pelnovia.apps.md.view.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class MDSounds { 
  
  public static final String CASH_REGISTER = "cash_register.au";
  
  private static final String BASE_PATH = "/com/pelnovia/apps/md/view/gui/sounds/";

  private HashMap sounds = new HashMap();

  MDSounds() {
  }

  /**
   * Returns true once playback has started, and false if the resource is missing or any step
   * throws; synchronized because the HashMap cache is shared between calls.
   */
  public synchronized boolean playSound(String imageID) {
    String fullPath = BASE_PATH+imageID;
    try {
    	// sound data is cached after the first load
    	byte[] buf = (byte[]) sounds.get(fullPath);
    	if(buf==null) {	    	
    		InputStream in = getClass().getResourceAsStream(fullPath);
    		if(in==null) {
    			System.err.println("Audio resource "+imageID+" not found");
    			return false;
    		}
    		ByteArrayOutputStream bout = new ByteArrayOutputStream();
    		buf = new byte[2048];
    		int r;
    		try {
    		// Copies the resource in 2048-byte chunks; buf is then replaced by the complete byte
    		// array that gets cached.
    		while((r=in.read(buf))>=0) {
    			bout.write(buf, 0, r);	    	
    		}
    		} finally {
    			in.close();
    		}
    		buf = bout.toByteArray();
    		sounds.put(fullPath, buf);    		
    	}
    	AudioInputStream stream =
    		AudioSystem.getAudioInputStream(new ByteArrayInputStream(buf));
    	AudioFormat format = stream.getFormat();
		// Other encodings are converted first, and the Clip line is requested for the converted
		// format.
		if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
		  System.err.println("Converting Audio stream format for "+imageID);
		  stream = AudioSystem.getAudioInputStream(
			AudioFormat.Encoding.PCM_SIGNED, stream);
		  format = stream.getFormat();
		}
		DataLine.Info info = new DataLine.Info(
			Clip.class, stream.getFormat());
		Clip clip = (Clip) AudioSystem.getLine(info);
		  
        // Closing the line on STOP releases it, since every call opens a new Clip.
        clip.addLineListener(new LineListener() {
          public void update(LineEvent event) {
        	if(event.getType()==LineEvent.Type.STOP) {
        	  event.getLine().close();
        	}
          }
        });
        clip.open(stream);	
		clip.start();
		return true;
    } catch (Exception e) {
    	e.printStackTrace();
    	return false;
      }
  }

}
