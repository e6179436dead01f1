/*
 * Exercises Tester end to end and piece by piece: whole runs with the stub solver, runTest fed
 * through in-memory streams, the distance and Mollweide maths, and the PNG output. Tester's static
 * options persist between tests, so each test starts from reset values, with System.out and
 * System.err captured into buffers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;

class TesterTest {
	ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
	PrintStream oldOut = System.out, oldErr = System.err;

	@BeforeEach
	void setUp() {
		// Clears the options a previous test's main call may have set.
		Tester.exec = Tester.file = null;
		Tester.proj = true;
		Tester.scale = 2;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void tearDown() {
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	@Test
	void scoresTheStubSolver() throws Exception {
		Tester.main(new String[]{"-exec", "java stubs/Solver.java", "-seed", "1"});
		assertTrue(out.toString().contains("Average Distance = "), out.toString());
		// Keeps only the token after "Score = " so it can be parsed as a number.
		String score = out.toString().replaceAll("(?s).*Score = (\\S+).*", "$1");
		assertTrue(Double.parseDouble(score) > 0, out.toString());
	}

	@Test
	void relaysTheSolversErrors() throws Exception {
		Tester.main(new String[]{"-exec", "ls /nonexistent", "-seed", "1"});
		// Errors arrive through a separate relay thread, so this polls for up to 5 seconds, 50
		// times 100 ms, before asserting.
		for (int i = 0; i < 50 && !err.toString().contains("/nonexistent"); i++) Thread.sleep(100);
		assertTrue(err.toString().contains("/nonexistent"), err.toString());
	}

	@Test
	void sendsCitiesThenRoutesAndRejectsAShortAnswer() throws Exception {
		Tester t = new Tester("abc");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		t.procOut = sent;
		t.procIn = new ByteArrayInputStream("0 1 2".getBytes());
		assertEquals(0, t.runTest("1"));
		// The first two lines sent are the city count, 30, then the route count, 5, the order the
		// stub solver reads them.
		assertTrue(sent.toString().startsWith("30\n5\n"));
		assertTrue(err.toString().contains("Unable to get your program's output"));
	}

	@Test
	void rejectsARepeatedCity() throws Exception {
		Tester t = new Tester("abc");
		t.procOut = new ByteArrayOutputStream();
		// 150 zeros fill all 30 cities of 5 routes, so city 0 repeats within the first route.
		t.procIn = new ByteArrayInputStream("0 ".repeat(150).getBytes());
		assertEquals(0, t.runTest("1"));
		assertTrue(out.toString().contains("Invalid return in cycle 0"));
	}

	@Test
	void scoresANonNumericSeedMinusOneAndEnds() throws Exception {
		// A separate JVM lets its exit code and merged output be checked whole.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "Tester",
				"-exec", "java stubs/Solver.java", "-seed", "abc").redirectErrorStream(true).start();
		if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroy();
		assertEquals(0, p.waitFor());
		assertEquals("Score = -1.0", new String(p.getInputStream().readAllBytes()).trim());
	}

	@Test
	void measuresGreatCircleDistance() throws Exception {
		Tester t = new Tester("abc");
		assertEquals(t.earthRadius*Math.PI/2, t.distance(0, 0, 0, 90), 1e-9);
		// From (0,0) to (45,45) the cosine of the angle is cos45·cos45 = 0.5, so the angle is 60°,
		// or π/3.
		assertEquals(t.earthRadius*Math.PI/3, t.distance(0, 0, 45, 45), 1e-9);
	}

	@Test
	void drawsTheRoutesToAPng(@TempDir Path dir) throws Exception {
		Tester.main(new String[]{"-exec", "java stubs/Solver.java", "-seed", "1", "-C", "1", "-vis", dir.resolve("map").toString()});
		BufferedImage png = ImageIO.read(dir.resolve("map.png").toFile());
		// With scale 2, width is 2·180+1 and height 2·90+1.
		assertEquals(361, png.getWidth());
		assertEquals(181, png.getHeight());
	}

	@Test
	void placesALowLatitudeWhereTheMollweideEquationDoes() throws Exception {
		// Recovers θ from the y coordinate by inverting y = scale·90·(1 − sin θ).
		double lat = 0.05, theta = Math.asin(1 - new Tester("abc").mollweide(lat, 0)[1]/(Tester.scale*90));
		assertEquals(Math.PI*Math.sin(lat), 2*theta + Math.sin(2*theta), 1e-9);
	}
}
