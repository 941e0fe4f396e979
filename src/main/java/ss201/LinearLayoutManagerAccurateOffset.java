/*
 * A LinearLayoutManager built from a context alone, with a hashtable field and no behaviour of its
 * own.
 */
package ss201;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import java.util.Hashtable;

class LinearLayoutManagerAccurateOffset extends LinearLayoutManager {

	private Hashtable<Integer, Integer> childSizesMap = new Hashtable<Integer, Integer>();

	public LinearLayoutManagerAccurateOffset(Context context) {
		super(context);
	}

}
