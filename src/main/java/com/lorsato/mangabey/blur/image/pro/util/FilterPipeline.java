/*
 * Turns one percent value into the strength parameter of a GPUImage glass sphere, box blur or
 * pixelation filter; any other filter type is left untouched.
 */
package com.lorsato.mangabey.blur.image.pro.util;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;

public class FilterPipeline {

    /**
     * Sets a filter's own strength from a percent: glass sphere radius 0..1, box blur size 0..1
     * and pixel size 1..100 for 0..100 percent, scaled on past 100.
     */
    public static class FilterStep {
        private final GPUImageFilter filter;

        public FilterStep(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void setStrength(int percent) {
            if (filter instanceof GPUImageGlassSphereFilter) {
                ((GPUImageGlassSphereFilter) filter).setRadius(range(percent, 0f, 1f));
            } else if (filter instanceof GPUImageBoxBlurFilter) {
                ((GPUImageBoxBlurFilter) filter).setBlurSize(range(percent, 0f, 1f));
            } else if (filter instanceof GPUImagePixelationFilter) {
                ((GPUImagePixelationFilter) filter).setPixel(range(percent, 1f, 100f));
            }
        }

        private static float range(int percent, float start, float end) {
            // Linear interpolation between start and end: 50 percent for pixelation gives 1 + 99 *
            // 0.5 = 50.5, and 150 percent for box blur gives 1.5; negative percents go below
            // start.
            return start + (end - start) * percent / 100f;
        }
    }
}
