// Stands in for the user's own solver: a small nearest-neighbour solver for the tester's -exec.
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Solver {
	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in), 1 << 16);
		int cities = Integer.parseInt(in.readLine().trim());
		int routes = Integer.parseInt(in.readLine().trim());
		double s_lat = Math.toRadians(Double.parseDouble(in.readLine().trim()));
		double s_lng = Math.toRadians(Double.parseDouble(in.readLine().trim()));
		// Pair (r*(cities+1)+j)*cities+c is city c's position at step j of route r.
		double[] pos = new double[cities*(cities+1)*routes*2];
		for (int i = 0; i < pos.length; i++) pos[i] = Math.toRadians(Double.parseDouble(in.readLine().trim()));
		StringBuilder out = new StringBuilder();
		for (int r = 0; r < routes; r++) {
			boolean[] visited = new boolean[cities];
			double lat = s_lat, lng = s_lng;
			for (int j = 0; j < cities; j++) {
				int best = -1;
				double bestCos = -2;
				for (int c = 0; c < cities; c++) {
					if (visited[c]) continue;
					int off = ((r*(cities+1)+j)*cities+c)*2;
					// The cosine of the central angle: the largest is the nearest on the great circle.
					double cos = Math.sin(lat)*Math.sin(pos[off])+Math.cos(lat)*Math.cos(pos[off])*Math.cos(lng-pos[off+1]);
					if (cos > bestCos) { bestCos = cos; best = c; }
				}
				visited[best] = true;
				int off = ((r*(cities+1)+j)*cities+best)*2;
				lat = pos[off];
				lng = pos[off+1];
				out.append(best).append('\n');
			}
		}
		System.out.print(out);
		System.out.flush();
	}
}
