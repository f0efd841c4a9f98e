package com.tormero.settings;

import java.util.BitSet;

public class SettingsUtils {
	 private SettingsUtils(){}
	 
	 /**
	  * Returns BitSet object representing given long as binary LittleEndian code.
	  * IMPORTANT: least significant bit has index 0
	  */
	 public static BitSet getBitSet(long value){
		 BitSet bits=new BitSet();
		 int index=0;
		 while(value!=0){
			 if(value%2!=0){
				 bits.set(index);
			 }
			 ++index;
			 // The unsigned shift ends negative values after 64 steps. For example, 6 gives bits
			 // {1,2}.
			 value>>>=1;
		 }
		 return bits;
	 }
}
