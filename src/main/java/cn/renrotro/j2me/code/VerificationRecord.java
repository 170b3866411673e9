package cn.renrotro.j2me.code;

// A trial that ends until a verification code is entered; none is entered here
public class VerificationRecord extends Record {

	public boolean isExpired() {
		return true;
	}
}
