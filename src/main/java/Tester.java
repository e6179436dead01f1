/*
 * Builds a random test case of cities on a sphere and sends it to an external process. It reads
 * back a visiting order for each route and scores that order by great-circle distance, and it can
 * also draw the routes as an image. main stores the flags in static fields, then the constructor
 * starts the process, calls runTest and finally drawCase. drawCase reads the x, y and cityCount
 * values that runTest leaves behind, so it must run after runTest.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class Tester {
	/**
	 * Any leg longer than maxLeg, in the same units as distance, counts twice toward the total.
	 */
	int cityCount, routeCount, maxLeg = 4500;
	double[] tmp = new double[3];
	double earthRadius = 6378.1;
	void gen() {
		// The asin of a uniform value in [-1,1] gives latitudes spread evenly over the sphere's
		// area rather than bunched at the poles, in degrees.
		tmp[0] = Math.asin(random.nextDouble()*2-1)/Math.PI*180;
		tmp[1] = random.nextDouble()*360-180;
	}
	double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = lat1-lat2;
		double dLng = lng1-lng2;
		// Takes radians and returns the central angle between the two points; distance scales it
		// by earthRadius.
		double t = Math.sin(dLat/2)*Math.sin(dLat/2)+Math.cos(lat1)*Math.cos(lat2)*Math.sin(dLng/2)*Math.sin(dLng/2);
		return 2*Math.asin(Math.sqrt(t));
	}
	InputStream procIn;
	OutputStream procOut;
	int[][] done;
	int[] schedule (int cities,
	                int routes,
	                double s_lat,
	                double s_lng,
	                double[] positions) throws IOException {
	    // Sends the first two counts, the start latitude and longitude, then every value of positions,
	    // one per line.
	    StringBuffer input = new StringBuffer(positions.length*20);
	    input.append(cities).append('\n');
	    input.append(routes).append('\n');
	    input.append(s_lat).append('\n');
	    input.append(s_lng).append('\n');
	    for (int i = 0; i < positions.length; i++) {
	        input.append(positions[i]).append('\n');
		}
		procOut.write(input.toString().getBytes());
		procOut.flush();
		// The scanner expects exactly cities*routes integers; a parse error or an early end of the
		// stream returns null, which runTest scores as 0.
		Scanner scanner = new Scanner(procIn);
		int[] ret = new int[cities*routes];
		try {
			for (int i=0;i < cities*routes;i++)
				ret[i] = scanner.nextInt();
			return ret;
		} catch (Exception e) {
			System.err.println("Unable to get your program's output");
			e.printStackTrace();
			return null;
		}
	}
	double distance(double lat1, double lng1, double lat2, double lng2) {
		return earthRadius*haversine(lat1/180*Math.PI,lng1/180*Math.PI,lat2/180*Math.PI,lng2/180*Math.PI);
	}
	/**
	 * Both arrays hold degrees; each route fills cityCount+1 slots starting with the start point,
	 * and one extra slot holds the final return to the start.
	 */
	double[] x = {}, y = {};  // y == lat, x == lng
	public double runTest(String seed) {
		try {
			try {
				random = SecureRandom.getInstance("SHA1PRNG");
				random.setSeed(Long.parseLong(seed));
			} catch (Exception e) {
				return -1;
			}
			// This gives 30 to 100 cities and 5 to 30 routes, except that seeds 1, 2 and 10 use
			// fixed sizes.
			cityCount = random.nextInt(71)+30;
			routeCount = random.nextInt(26)+5;
			
			if (seed.equals("1")) {
				cityCount = 30;
				routeCount = 5;
			} else if (seed.equals("2")) {
				cityCount = 40;
				routeCount = 5;
			} else if (seed.equals("10")) {
				cityCount=100;
				routeCount=30;
			}
			
			// The array holds one block of cityCount lat/lng pairs for each leg (route i, leg j),
			// with cityCount+1 legs per route, so a city moves from leg to leg; 30 cities and 5
			// routes give 30*31*5*2 = 9300 doubles.
			double[] positions = new double[cityCount*(cityCount+1)*routeCount*2];
			for (int i=0;i < positions.length;i+=2) {
				gen();
				positions[i] = tmp[0];
				positions[i+1] = tmp[1];
			}
			gen();
			double s_lat = tmp[0];
			double s_lng = tmp[1];
			int[] sched = schedule(cityCount, routeCount, s_lat, s_lng, positions);
			if (sched == null)
				return 0;
			if (sched.length != cityCount*routeCount) {
				addFatalError("Wrong number of elements: " + sched.length);
				return 0;
			}
			boolean[] taken = new boolean[cityCount];
			double totalDistance = 0;
			
			x = new double[(cityCount+1)*routeCount+1];
			y = new double[(cityCount+1)*routeCount+1];
			for (int i = 0; i < routeCount; i++) {
				double pos_lat = s_lat;
				double pos_lng = s_lng;
				x[i*(cityCount+1)] = pos_lng;
				y[i*(cityCount+1)] = pos_lat;
				Arrays.fill(taken, false);
				for (int j=0; j < cityCount; j++) {
					// Each entry must be in range and unused within its route, so every route must
					// be a permutation of the cities.
					if (sched[i*cityCount+j] < 0 || sched[i*cityCount+j] >= cityCount || taken[sched[i*cityCount+j]]) {
						addFatalError("Invalid return in cycle " + i);
						return 0;
					}
					taken[sched[i*cityCount+j]] = true;

	 				// This selects city s in the block for leg i*(cityCount+1)+j; with
	 				// cityCount=30, i=1, j=2 and s=5 it gives (5+33*30)*2 = 1990.
	 				int off = (sched[i*cityCount+j]+(i*(cityCount+1)+j)*cityCount)*2;
					double dist = distance(pos_lat, pos_lng, positions[off], positions[off+1]);
					// A leg of 5000 exceeds 4500 and becomes 10000.
					if (dist > maxLeg) dist += dist;
					
					
					totalDistance = totalDistance+dist;
					pos_lat = positions[off];
					pos_lng = positions[off+1];
					x[i*(cityCount+1)+j+1] = pos_lng;
					y[i*(cityCount+1)+j+1] = pos_lat;
				}
				// The closing leg returns to the fixed start coordinates rather than to a block
				// position.
				double dist = distance(pos_lat,pos_lng,s_lat,s_lng);
				if (dist > maxLeg) dist += dist;
 				totalDistance = totalDistance+dist;
			}
			x[routeCount*(cityCount+1)] = s_lng;
			y[routeCount*(cityCount+1)] = s_lat;
			// The total is averaged over every leg of every route, and the score is 10000 over
			// that average, so an average of 2000 scores 5.
			addFatalError("Average Distance = " + totalDistance/routeCount/(cityCount+1));
			return 10000.0 / (totalDistance/routeCount/(cityCount+1));
		} catch (Exception e) {
			e.printStackTrace(); 
			return -1;
		}
	}

	static int scale = 2;
	static String exec, file;
	static Process proc;
	BufferedImage image;
	static boolean proj = true;
	/**
	 * Takes radians and returns pixel coordinates; the plain mapping spans 360*scale by 180*scale
	 * pixels, with longitude wrapped into range.
	 */
	double[] project(double pos_lat,double pos_lng) {
		if (proj) return mollweide(pos_lat,pos_lng);
		double x = pos_lng/Math.PI*180+180;
		double y = -pos_lat/Math.PI*180+90;
		if (x < 0) x+=360;
		if (x > 360) x -= 360;
		return new double[]{x*scale,y*scale};
	}
	double[] mollweide(double pos_lat, double pos_lng) {
		double theta = pos_lat;
		// Newton's method solves t + sin t = pi*sin(lat) in 20 fixed steps, and halving t gives
		// the Mollweide angle; x then spans 0 to 360*scale and y spans 0 to 180*scale.
		for (int i=0;i<20;i++) theta -= (theta + Math.sin(theta) - Math.PI*Math.sin(pos_lat)) / (1 + Math.cos(theta));
		theta /= 2;
		if (pos_lng > Math.PI) pos_lng -= 2*Math.PI;
		double x2 = 2/Math.PI*pos_lng * Math.cos(theta);
		double y2 = -Math.sin(theta);
		return new double[]{(x2+2)*scale*90, (y2+1)*scale*90};
	}
	/**
	 * Splits the great-circle arc at its midpoint longitude and recurses on both halves until the
	 * endpoints fall in the same pixel, plotting the first endpoint on every call.
	 */
	void connect(double lat1, double lng1, double lat2, double lng2, int step) {
		double[] pos1 = project(lat1, lng1);
		double[] pos2 = project(lat2, lng2);
		int x1 = (int)pos1[0];
		int y1 = (int)pos1[1];
		int x2 = (int)pos2[0];
		int y2 = (int)pos2[1];
		if ((x1==x2 && y1==y2) || (Math.abs(lat1-lat2) < 1e-6 && Math.abs(lng1-lng2) < 1e-6)) return;
		image.setRGB(x1,y1,color);
		double midlng = (lng1+lng2)/2;
		double midlat;
		// For nearly equal longitudes the arc is a meridian, so a linear midpoint avoids dividing
		// by sin(lng1-lng2) near zero.
		if (lng2 - lng1 < 1e-6) {
		    midlat = (lat1+lat2)/2;
		} else {
		    midlat = Math.atan((Math.sin(lat1) * Math.cos(lat2) * Math.sin(midlng -lng2) - Math.sin(lat2) * Math.cos(lat1) * Math.sin(midlng - lng1)) / (Math.cos(lat1) * Math.cos(lat2) * Math.sin(lng1 - lng2)));
		}
		connect(lat1,lng1,midlat,midlng,step+1);
		connect(midlat,midlng,lat2,lng2,step+1);
	}
	BufferedImage drawCase() {
		image = new BufferedImage(scale*360+1,scale*180+1,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = (Graphics2D)image.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(0,0,96));
		if (proj) {
			g2.fillOval(0,0,image.getWidth(),image.getHeight());
		} else {
			g2.fillRect(0,0,image.getWidth(),image.getHeight());
		}
		
		color = 32*256*256+32*256+96;
		// Draws meridians every 20 degrees, running from just off the south pole to just off the
		// north pole.
		for (int m=-160;m<=160;m+=20) {
			double dlng = m/180.0*Math.PI;
			connect(-Math.PI/2+1e-4,dlng,Math.PI/2-1e-4,dlng,0);
		}
		g2.setColor(new Color(color));
		g2.drawLine(0,scale*90,scale*360,scale*90);
		color = 255*256*256+255*256+255;
		for (int i=0;i+1<x.length;i++) {
			double lng1 = x[i]/180*Math.PI;
			double lat1 = y[i]/180*Math.PI;
			double lng2 = x[i+1]/180*Math.PI;
			double lat2 = y[i+1]/180*Math.PI;
			// For a segment that spans more than half the globe in longitude, shifting one end by
			// 2*pi makes the segment take the short way; mollweide shifts a longitude above pi
			// back.
			if (Math.abs(lng2-lng1) > Math.PI) {
				if (lng1<lng2) lng1+=2*Math.PI; else lng2+=2*Math.PI;
			}
			// Swapping the ends keeps lng1 <= lng2, which the meridian test in connect relies on.
			if (lng2<lng1) {
				double t = lat1; lat1 = lat2; lat2 = t;
				t = lng1; lng1 = lng2; lng2 = t;
			}
			connect(lat1,lng1,lat2,lng2,0);
		}
		for (int i=0;i<x.length;i++) {
			// Every (cityCount+1)-th point is a route start and is drawn red; city points are
			// drawn blue.
			if (i%(cityCount+1) == 0) {
				g2.setColor(Color.red);
			} else {
				g2.setColor(Color.blue);
			}
			double[] pos = project(y[i]/180*Math.PI,x[i]/180*Math.PI);
			g2.fillOval((int)pos[0]-2,(int)pos[1]-2,5,5);
		}
		return image;
	}
	public Tester(String seed) throws IOException {
		if (exec != null) {
			try {
				proc = Runtime.getRuntime().exec(exec);
				procOut = proc.getOutputStream();
				procIn = proc.getInputStream();
				new ErrorReader(proc.getErrorStream()).start();
			} catch (Exception e) { e.printStackTrace(); }
		}
		System.out.println("Score = " + runTest(seed));
		if (file != null) {
			final BufferedImage i= drawCase();
			// A file name of "-" shows the image in a window; any other name writes file + ".png".
			if (file.equals("-")) {
				JFrame f = new JFrame();
				f.setSize(scale*360+10,scale*180+50);
				f.getContentPane().add(new JPanel() {
					public void paint(Graphics g) {
						g.drawImage(i,0,0,null);
					}
				});
				f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				f.setVisible(true);
			} else {
				ImageIO.write(i,"png", new File(file+".png"));
			}
		}
	}
	public static void main(String[] args) throws IOException {
		String seed = "1";
		for (int i=0;i<args.length;i++) {
			// Flags that take a value consume the next argument, so a value-taking flag given last
			// throws an index error.
			if (args[i].equals("-seed")) seed = args[++i];
			if (args[i].equals("-exec")) exec = args[++i];
			if (args[i].equals("-vis")) file = args[++i];
			if (args[i].equals("-noproj")) proj = false;
			if (args[i].equals("-C")) scale = Integer.parseInt(args[++i]);
		}

		new Tester(seed);
	}
	/**
	 * Only prints the message; callers return 0 themselves, and runTest also uses this to report
	 * the average distance.
	 */
	void addFatalError(String s) {
		System.out.println(s);
	}
	int color;
	Random random;
}
