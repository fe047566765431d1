// Stand-in for the MultiActionTextView library's click listener: called with the InputObject whose
// span was tapped.
package com.ajra.multiactiontextview;

public interface MultiActionTextviewClickListener {

	void onTextClick(InputObject inputObject);
}
