/* Part of the location stand-in (see LocationClient): receives each fix on the main thread. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
