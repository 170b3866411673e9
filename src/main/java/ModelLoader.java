import java.io.IOException;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

public final class ModelLoader {

	// The first node among the loaded roots; each call gives a new tree.
	public static Node load(String name) {
		Object3D[] roots = loadAll(name);
		for (int i = 0; i < roots.length; i++) {
			if (roots[i] instanceof Node) {
				return (Node) roots[i];
			}
		}
		return null;
	}

	// The first camera among the loaded roots.
	public static Camera loadCamera(String name) {
		Object3D[] roots = loadAll(name);
		for (int i = 0; i < roots.length; i++) {
			if (roots[i] instanceof Camera) {
				return (Camera) roots[i];
			}
		}
		return null;
	}

	private static Object3D[] loadAll(String name) {
		try {
			return Loader.load(name);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
