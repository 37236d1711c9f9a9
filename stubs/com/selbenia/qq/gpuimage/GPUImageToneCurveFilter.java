// Stands in for the GPUImage library's GPUImageToneCurveFilter: Photoshop .acv curves applied on the CPU.
package com.selbenia.qq.gpuimage;

import android.graphics.Color;
import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private static final PointF[] DEFAULT_POINTS = {
            new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f)};

    private int[] mRgbCompositeCurve = createCurve(DEFAULT_POINTS);
    private int[] mRedCurve = mRgbCompositeCurve;
    private int[] mGreenCurve = mRgbCompositeCurve;
    private int[] mBlueCurve = mRgbCompositeCurve;

    public GPUImageToneCurveFilter() {
    }

    public void setFromCurveFileInputStream(InputStream input) {
        try {
            DataInputStream in = new DataInputStream(input);
            in.readShort();
            int curveCount = in.readShort();
            int[][] curves = new int[4][];
            // Reads at most four curves and keeps the current curve for any curve the file lacks;
            // GPUImage reads every curve in the file and then assigns the first four of them in
            // order.
            for (int i = 0; i < curveCount && i < 4; i++) {
                PointF[] points = new PointF[in.readShort()];
                for (int j = 0; j < points.length; j++) {
                    float y = in.readShort() / 255f;
                    float x = in.readShort() / 255f;
                    points[j] = new PointF(x, y);
                }
                curves[i] = createCurve(points);
            }
            in.close();
            if (curves[0] != null) mRgbCompositeCurve = curves[0];
            if (curves[1] != null) mRedCurve = curves[1];
            if (curves[2] != null) mGreenCurve = curves[2];
            if (curves[3] != null) mBlueCurve = curves[3];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setBlueControlPoints(PointF[] points) {
        mBlueCurve = createCurve(points);
    }

    @Override
    protected int filterPixel(int color) {
        return Color.argb(color >>> 24, map(mRedCurve, Color.red(color)),
                map(mGreenCurve, Color.green(color)), map(mBlueCurve, Color.blue(color)));
    }

    // As the library does: the channel's and the composite curve's offsets are added.
    private int map(int[] curve, int i) {
        return Math.min(Math.max(curve[i] + mRgbCompositeCurve[i] - i, 0), 255);
    }

    // Natural cubic spline through the points (scaled to 0..255); a repeated x keeps its last point.
    private static int[] createCurve(PointF[] points) {
        TreeMap<Float, Float> sorted = new TreeMap<>();
        for (PointF p : points) {
            sorted.put(p.x * 255f, p.y * 255f);
        }
        int n = sorted.size();
        double[] xs = new double[n];
        double[] ys = new double[n];
        int index = 0;
        for (Map.Entry<Float, Float> e : sorted.entrySet()) {
            xs[index] = e.getKey();
            ys[index++] = e.getValue();
        }
        double[] m = new double[n];
        double[] c = new double[n];
        double[] d = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = xs[i] - xs[i - 1];
            double h1 = xs[i + 1] - xs[i];
            double w = (h0 + h1) / 3 - h0 / 6 * c[i - 1];
            c[i] = h1 / 6 / w;
            d[i] = ((ys[i + 1] - ys[i]) / h1 - (ys[i] - ys[i - 1]) / h0 - h0 / 6 * d[i - 1]) / w;
        }
        for (int i = n - 2; i > 0; i--) {
            m[i] = d[i] - c[i] * m[i + 1];
        }
        int[] curve = new int[256];
        int k = 0;
        for (int x = 0; x < 256; x++) {
            double y;
            if (x < xs[0]) {
                y = 0;
            } else if (x > xs[n - 1]) {
                y = 255;
            } else if (n == 1) {
                y = ys[0];
            } else {
                while (k < n - 2 && x > xs[k + 1]) {
                    k++;
                }
                double h = xs[k + 1] - xs[k];
                double a = (xs[k + 1] - x) / h;
                double b = (x - xs[k]) / h;
                y = a * ys[k] + b * ys[k + 1] + ((a * a * a - a) * m[k] + (b * b * b - b) * m[k + 1]) * h * h / 6;
            }
            curve[x] = (int) Math.round(Math.max(0, Math.min(255, y)));
        }
        return curve;
    }
}
