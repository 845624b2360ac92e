/*
 * Resolves weather conditions, wind directions and scene names to Android resource ids by building
 * a field name and reading that field by reflection from the generated R classes. A missing field
 * is logged and gives 0, and reflection access errors also give 0 without logging, so callers must
 * treat 0 as no resource. Names built by sceneName feed getScene, and scene strings are reused
 * with different suffixes to find grid, bitmap, raw and indicator resources.
 */
package com.mg.magicalweather.util;

import com.mg.magicalweather.R;

import java.lang.reflect.Field;
import java.util.Locale;

public final class Mapping {

    // Returns the text resource corresponding to n (clamped to 0..8), ww (weather code) and daylight
    public static int getText(boolean isdaylight, int n, int ww) {
        // n is clamped to 0..8 while ww is used as given; a minus sign becomes "min" because field
        // names cannot contain "-", so daylight, n=3, ww=-1 gives "map0_3_min1".
        int result = 0;
        Class<R.string> myTarget = R.string.class;

        if (n > 8) n = 8;
        else if (n < 0) n = 0;

        try {
            String name = String.format(Locale.ENGLISH, "map%d_%d_%d", isdaylight ? 0 : 1, n, ww);
            if (name.contains("-")) {
                name = name.replace("-", "min");
            }
            Field f = myTarget.getDeclaredField(name);
            // For a static field the argument to getInt is ignored, so passing the Field itself
            // just reads the id.
            if (f != null) result = f.getInt(f);
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
            Log.e("Mapping", "No mapping for text n=" + n + " ww=" + ww);
        }

        return result;
    }

    public static boolean isNumeric(String str)  {
        // Accepts an optional leading minus, digits and an optional decimal part: "12", "-3" and
        // "247.5" match, ".5" and "1e3" do not.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public static int getWind(String direction) {
        int result = 0;
        Class<R.drawable> myTarget = R.drawable.class;
        if (direction != null) {
            if (isNumeric(direction)) {
                // divide the circle into the 16 main directions
                String[] sector = new String[]{"n", "nne", "ne", "ene", "e", "ese", "se", "sse", "s", "ssw", "sw", "wsw", "w", "wnw", "nw", "nnw"};
                // Whole and fractional degrees parse here.
                float degree = Float.parseFloat(direction);
                // Each of the 16 sectors spans 22.5 degrees from north, so 100 gives index 4 ("e")
                // and 350 gives index 15 ("nnw"); out-of-range values keep the original text.
                if (degree < 360 && degree >= 0) {
                    direction = sector[(int)(degree/(360.0f/sector.length))];
                } else {
                    Log.e("Mapping", "invalid degree " + direction);
                }
            }

            try {
                // Text directions are lowercased and every "o" becomes "e", so "SO" becomes "se"
                // before the "icon_wind_" prefix is added.
                direction = direction.toLowerCase().replaceAll("o", "e");
                String name = String.format(Locale.ENGLISH, "icon_wind_%s", direction);
                if (direction.equals("0")) name = "icon_wind_rotating";

                Field f = myTarget.getDeclaredField(name);
                if (f != null) result = f.getInt(f);
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
                Log.e("Mapping", "No mapping for direction " + direction);
            }
        }

        return result;
    }

    // Returns the scene name corresponding to n, ww (weather code) and daylight
    public static String sceneName(boolean isdaylight, int n, int ww) {
        // Same naming rule as getText but n is not clamped, so night, n=9, ww=-2 gives
        // "scene1_9_min2".
        String name = String.format(Locale.ENGLISH, "scene%d_%d_%d", isdaylight ? 0 : 1, n, ww);
        if (name.contains("-")) {
            name = name.replace("-", "min");
        }
        return name;
    }

    // Returns the scene corresponding to n, ww (weather code) and daylight
    public static int getScene(boolean isdaylight, int n, int ww) {
        return getScene(sceneName(isdaylight, n, ww));
    }

    public static int getScene(String name) {
        // Looks in R.string, not R.drawable, so the result is a string resource id.
        Class<R.string> myTarget = R.string.class;

        try {
            Field f = myTarget.getDeclaredField(name);

            if (f != null) {
                return f.getInt(f);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
            Log.e("Mapping", "No mapping for scene " + name);
            return 0;
        }
        return 0;
    }


    public static int sceneStatic(String scene) {
        int result = 0;
        Class<R.drawable> myTarget = R.drawable.class;
        if (scene != null) {
            // Looks up the lowercased scene plus "_grid" among drawables, e.g. "Scene0_3_5"
            // becomes "scene0_3_5_grid".
            String name = String.format(scene.toLowerCase() + "_grid");
            try {
                Field f = myTarget.getDeclaredField(name);
                if (f != null) {
                    result = f.getInt(f);
                }
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
                Log.e("Mapping", "No icon mapping for " + name);
            }
        }
        return result;
    }

    public static int getBitmap(String scene) {
        int result = 0;
        Class<R.drawable> myTarget = R.drawable.class;
        if (scene != null) {
            String name = String.format(scene.toLowerCase());
            try {
                Field f = myTarget.getDeclaredField(name);
                if (f != null) {
                    result = f.getInt(f);
                }
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
                Log.e("Mapping", "No bitmap mapping for " + name);
            }
        }
        return result;
    }

    public static int getRaw(String scene) {
        int result = 0;
        // Same lookup as getBitmap but among raw resources, so one scene name can match both a
        // drawable and a raw file.
        Class<R.raw> myTarget = R.raw.class;
        if (scene != null) {
            String name = String.format(scene.toLowerCase());
            try {
                Field f = myTarget.getDeclaredField(name);
                if (f != null) {
                    result = f.getInt(f);
                }
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
                Log.e("Mapping", "No raw mapping for " + name);
            }
        }
        return result;
    }

    public static int sceneIndicator(String scene) {
        int result = 0;
        Class<R.drawable> myTarget = R.drawable.class;
        if (scene != null) {
            try {
                // The suffix is joined without an underscore: "scene0_1_2" looks for
                // "scene0_1_2indicator".
                String name = String.format(scene.toLowerCase() + "indicator");
                Field f = myTarget.getDeclaredField(name);
                if (f != null) {
                    result = f.getInt(f);
                }
            } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
                Log.e("Mapping", "No indicator mapping for " + scene);
            }
        }
        return result;
    }
}
