import cn.renrotro.j2me.code.AppMidlet;

public class MainMIDlet extends AppMidlet {

	protected void startMainApp() {
	}
}
