package cn.renrotro.j2me.code;

// A trial by points: points come only with a registration, and none is held here
public class PointRecord extends Record {

	public boolean isExpired() {
		return true;
	}
}
