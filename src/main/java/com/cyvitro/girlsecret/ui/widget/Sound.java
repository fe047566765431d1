package com.cyvitro.girlsecret.ui.widget;

import android.content.Context;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * The SoundPool and the key map are static, so each new Sound replaces the pool for every instance
 * and earlier loaded keys are lost.
 */
public class Sound {
	static SoundPool soundPool;
	static HashMap<String, Integer> soundList;
	/*********************************************************************************
	 * Description: Constructor(maxStreams)                                          *
	 *                                                                               *
	 * @param maxStreams maximum number of streams you can play at once	         *
	 * Notes: stream type                                                            *
	 * AudioManager.STREAM_MUSIC                                                     *
	 *********************************************************************************                                                                               
	 */
	public Sound(){
		// Up to 5 streams at once, on stream type 3 as described in the header, with sample-rate
		// quality 0.
		soundPool = new SoundPool(5,3,0);
		soundList=new HashMap<String, Integer>();
	}
	public Sound(int maxStreams){
		soundPool = new SoundPool(maxStreams,3,0);
		soundList=new HashMap<String, Integer>();
	}
	
	/*********************************************************************************
	 * Description: set the sound file                                               *
	 *                                                                               *
	 * @param cxt  the context                                                       *
	 * @param id  resource id of the sound                                           *
	 * @param filename  key under which the loaded sound is stored                   *
	 *********************************************************************************/
	public void setSoundFile(Context cxt,int id,String filename)
	{
		// Loading runs asynchronously, so playing right after this call may produce no sound. A
		// duplicate key overwrites the earlier sound ID.
		soundList.put(filename, soundPool.load(cxt, id, 0));//Create a key-value pairs
	}
	/*********************************************************************************
	 * Description: play sound                                                       *
	 *                                                                               *
	 * @param soundid  key given to setSoundFile                                     *
	 *********************************************************************************/
	public void playSound(String  soundid){
		// An unknown key returns null from get(), and unboxing it throws a NullPointerException.
		soundPool.play(soundList.get(soundid), 1, 1, 0, 0, 1);

	}
	public void playSound(String  soundid,float val){
		// val is used as both the left and right volume, in the range 0.0 to 1.0.
		soundPool.play(soundList.get(soundid), val, val, 0, 0, 1);
	}
	
	
}
