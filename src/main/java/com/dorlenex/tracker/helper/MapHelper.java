package com.dorlenex.tracker.helper;

import com.dorlenex.tracker.run.entities.RunEntry;

import java.util.ArrayList;
import java.util.List;

public class MapHelper {

	private static final double EARTH_RADIUS = 6371000.0;

	/**
	 * Douglas-Peucker simplification of a track. tolerance is in metres. Without highestQuality,
	 * points closer than the tolerance to the previously kept point are dropped first, which is
	 * faster but coarser. The first and last points, each pause and the point after a pause are
	 * always kept; the returned list holds the same entry objects as points, in their order.
	 */
	public static List<RunEntry> simplify(List<RunEntry> points, double tolerance, boolean highestQuality) {
		List<RunEntry> result = new ArrayList<RunEntry>();
		int n = points.size();
		if (n <= 2) {
			result.addAll(points);
			return result;
		}

		// Positions in metres on a plane around the first point's latitude.
		double[] x = new double[n];
		double[] y = new double[n];
		double lonFactor = Math.cos(Math.toRadians(points.get(0).getLatitude()));
		for (int i = 0; i < n; i++) {
			x[i] = Math.toRadians(points.get(i).getLongitude()) * lonFactor * EARTH_RADIUS;
			y[i] = Math.toRadians(points.get(i).getLatitude()) * EARTH_RADIUS;
		}

		double sqTolerance = tolerance * tolerance;

		List<Integer> candidates = new ArrayList<Integer>();
		if (highestQuality) {
			for (int i = 0; i < n; i++) {
				candidates.add(i);
			}
		} else {
			int prev = 0;
			candidates.add(0);
			for (int i = 1; i < n; i++) {
				if (getSqDist(x, y, i, prev) > sqTolerance) {
					candidates.add(i);
					prev = i;
				}
			}
			if (prev != n - 1) {
				candidates.add(n - 1);
			}
		}

		int m = candidates.size();
		boolean[] keep = new boolean[m];
		keep[0] = true;
		keep[m - 1] = true;

		List<int[]> stack = new ArrayList<int[]>();
		stack.add(new int[] {0, m - 1});
		while (!stack.isEmpty()) {
			int[] range = stack.remove(stack.size() - 1);
			int first = range[0];
			int last = range[1];
			double maxSqDist = 0;
			int index = -1;
			for (int i = first + 1; i < last; i++) {
				double sqDist = getSqSegDist(x, y, candidates.get(i), candidates.get(first), candidates.get(last));
				if (sqDist > maxSqDist) {
					index = i;
					maxSqDist = sqDist;
				}
			}
			if (maxSqDist > sqTolerance) {
				keep[index] = true;
				stack.add(new int[] {first, index});
				stack.add(new int[] {index, last});
			}
		}

		boolean[] kept = new boolean[n];
		for (int i = 0; i < m; i++) {
			kept[candidates.get(i)] = keep[i];
		}
		for (int i = 0; i < n; i++) {
			// A pause and the point after it stay: the run's duration leaves out the time between them.
			if (kept[i] || points.get(i).isPause() || (i > 0 && points.get(i - 1).isPause())) {
				result.add(points.get(i));
			}
		}
		return result;
	}

	private static double getSqDist(double[] x, double[] y, int a, int b) {
		double dx = x[a] - x[b];
		double dy = y[a] - y[b];
		return dx * dx + dy * dy;
	}

	/**
	 * Squared distance of point p from the segment a-b.
	 */
	private static double getSqSegDist(double[] x, double[] y, int p, int a, int b) {
		double px = x[a];
		double py = y[a];
		double dx = x[b] - px;
		double dy = y[b] - py;

		if (dx != 0 || dy != 0) {
			double t = ((x[p] - px) * dx + (y[p] - py) * dy) / (dx * dx + dy * dy);
			if (t > 1) {
				px = x[b];
				py = y[b];
			} else if (t > 0) {
				px += dx * t;
				py += dy * t;
			}
		}

		dx = x[p] - px;
		dy = y[p] - py;
		return dx * dx + dy * dy;
	}
}
