import java.io.IOException;
import java.io.InputStream;

/**
 * Relays what the solver writes to its error stream to the tester's standard error as it arrives.
 * A daemon, so a solver still waiting for input does not keep the tester alive.
 */
public class ErrorReader extends Thread {
	InputStream error;
	public ErrorReader(InputStream is) {
		error = is;
		setDaemon(true);
	}
	public void run() {
		byte[] buf = new byte[4096];
		try {
			// Each chunk is copied as soon as it is read; the loop ends only when read reports end
			// of stream.
			for (int n; (n = error.read(buf)) != -1;) System.err.write(buf,0,n);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
