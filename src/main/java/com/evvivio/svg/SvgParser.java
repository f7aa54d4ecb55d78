/*
 * Reads SVG data in two stages: a SAX pass collects each path element's id and d attributes into a
 * map, and parsePath turns one d string into an Android Path. The path parser walks the string
 * with a PathTokenizer and tracks the current point, the subpath start and the last control point,
 * so relative, smooth and closing commands resolve to absolute coordinates. Quadratic curves are
 * emitted as cubics, and elliptical arcs are converted to a centre, start angle and sweep before
 * Path.arcTo adds them.
 */
package com.evvivio.svg;

import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.evvivio.util.IdentityRectF;
import com.melretia.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SvgParser {

    /**
     * Scratch objects shared by every addArc call, so arc data must not be parsed on several
     * threads at once.
     */
    private final static RectF TMP_BOUNDS = new RectF();
    private final static Matrix TMP_MATRIX = new Matrix();
    private final static Matrix TMP_INVERSE = new Matrix();

    public static HashMap<String, String> parsePathDefs(InputStream svgData) {
        return parseSvgStream(svgData, 0, 0, false);
    }
    public static HashMap<String, String> parsePathDefsFromAsset(AssetManager am, String file) throws IOException {
      InputStream svgData = null;
      // Names ending in .svg are read directly; every other asset name is opened as gzip.
      if (file.endsWith(".svg")) {
        svgData = am.open(file);
      } else {
        svgData = new GZIPInputStream(am.open(file));
      }
      HashMap<String, String> r = parsePathDefs(svgData);
      svgData.close();
      return r;
    }

    public static Path parsePath(String data) {
        return parsePathData(data);
    }
    /**
     * The handler fills result as elements arrive, and every failure, runtime ones included,
     * leaves as SvgParseException.
     */
    private static HashMap<String, String> parseSvgStream(InputStream svgData, Integer width, Integer height, boolean ignoreDimensions) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches local names, which a parser fills only when namespace-aware
            // (Android's reader is by default, the JDK's is not).
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // never resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            HashMap<String,String> result = new HashMap<>();
            PathIdHandler gvgHandler = new PathIdHandler(result);
            xr.setContentHandler(gvgHandler);
            xr.parse(new InputSource(svgData));
            return result;
        } catch (SAXNotRecognizedException e) {
            throw new SvgParseException(e);
        } catch (SAXNotSupportedException e) {
            throw new SvgParseException(e);
        } catch (ParserConfigurationException e) {
            throw new SvgParseException(e);
        } catch (IOException e) {
            throw new SvgParseException(e);
        } catch (SecurityException e) {
            throw new SvgParseException(e);
        } catch (RuntimeException e) {
            throw new SvgParseException(e);
        } catch (SAXException e) {
            throw new SvgParseException(e);
        }
    }

    /**
     * Current point, subpath start and last control point carry across commands, and prevCmd keeps
     * the last explicit letter for implicit repeats.
     */
    private static Path parsePathData(String data) {
        final int length = data.length();

        PathTokenizer tokenizer = new PathTokenizer(data, 0);
        tokenizer.skipSeparators();

        Path path = new Path();
        float currentX = 0;
        float currentY = 0;
        float ctrlPointX = 0;
        float ctrlPointY = 0;
        float subPathStartX = 0;
        float subPathStartY = 0;
        char prevCmd = 0;

        // Each pass reads one command letter, or reuses the previous one when a number stands
        // where a letter is expected, then consumes that command's arguments and skips the
        // separators after them.
        while (tokenizer.mIndex < length) {
          char cmd = data.charAt(tokenizer.mIndex);
          switch (cmd) {
            case '-':
            case '+':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
              // a bare number repeats the previous command; moveto repeats as lineto
              if (prevCmd == 'm' || prevCmd == 'M') {
                // The letters are one code apart, so 'M' becomes 'L' and 'm' becomes 'l', and 'M 0
                // 0 10 10' draws a line to (10,10). prevCmd stays a moveto, so further bare pairs
                // also become lines.
                cmd = (char) (prevCmd - 1);
              } else if (prevCmd == 'c' || prevCmd =='C') {
                cmd = (char) prevCmd;
              } else if (prevCmd == 'l' || prevCmd == 'L') {
                cmd = (char) prevCmd;
              } else if ("HhVvSsQqTtAa".indexOf(prevCmd) >= 0) {
                cmd = prevCmd;
              } else {
                // A number with no previous command is stepped over, and since no case below
                // matches a digit or sign, nothing is drawn for it.
                tokenizer.advance();
                prevCmd = cmd;
              }
              break;
            default:
              //advance past command
              tokenizer.advance();
              prevCmd = cmd;
              break;
          }

            // Curve commands set this so their control point survives for a following S or T;
            // every other command resets the control point to the current point below.
            boolean wasCurve = false;

            switch (cmd) {
                case 'M':
                case 'm': {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 'm') {
                        path.rMoveTo(x, y);
                        currentX += x;
                        currentY += y;
                        subPathStartX = currentX;
                        subPathStartY = currentY;
                    } else {
                        path.moveTo(x, y);
                        currentX = x;
                        currentY = y;
                        subPathStartX = x;
                        subPathStartY = y;
                    }
                    break;
                }
                case 'T':
                case 't': {
                    wasCurve = true;
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 't') {
                        x += currentX;
                        y += currentY;
                    }
                    // The control point is the previous one reflected through the current point,
                    // so current (10,10) and previous (6,8) give (14,12). After a non-curve
                    // command this is the current point itself.
                    float x1 = 2 * currentX - ctrlPointX;
                    float y1 = 2 * currentY - ctrlPointY;
                    path.quadTo(x1, y1, x, y);
                    currentX = x;
                    currentY = y;
                    ctrlPointX = x1;
                    ctrlPointY = y1;
                    break;
                }
                case 'Z':
                case 'z': {
                    wasCurve = true;
                    // After closing, the pen returns to the subpath start and a moveTo there
                    // begins the next subpath, so following relative commands are measured from
                    // it.
                    path.close();
                    currentX = subPathStartX;
                    currentY = subPathStartY;
                    ctrlPointX = subPathStartX;
                    ctrlPointY = subPathStartY;
                    path.moveTo(currentX, currentY);
                    break;
                }
                case 'L':
                case 'l': {
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (cmd == 'l') {
                        path.rLineTo(x, y);
                        currentX += x;
                        currentY += y;
                    } else {
                        path.lineTo(x, y);
                        currentX = x;
                        currentY = y;
                    }
                    break;
                }
                case 'H':
                case 'h': {
                    float x = tokenizer.nextFloat();
                    if (cmd == 'h') {
                        path.rLineTo(x, 0);
                        currentX += x;
                    } else {
                        path.lineTo(x, currentY);
                        currentX = x;
                    }
                    break;
                }
                case 'V':
                case 'v': {
                    float y = tokenizer.nextFloat();
                    if (cmd == 'v') {
                        path.rLineTo(0, y);
                        currentY += y;
                    } else {
                        path.lineTo(currentX, y);
                        currentY = y;
                    }
                    break;
                }
                case 'C':
                case 'c': {
                    wasCurve = true;
                    float x1 = tokenizer.nextFloat();
                    float y1 = tokenizer.nextFloat();
                    float x2 = tokenizer.nextFloat();
                    float y2 = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();

                    if (cmd == 'c') {
                        x1 += currentX;
                        x2 += currentX;
                        x += currentX;
                        y1 += currentY;
                        y2 += currentY;
                        y += currentY;
                    }

                    path.cubicTo(x1, y1, x2, y2, x, y);

                    currentX = x;
                    currentY = y;
                    ctrlPointX = x2;
                    ctrlPointY = y2;
                    break;
                }
                case 'S':
                case 's': {
                    wasCurve = true;
                    float x2 = tokenizer.nextFloat();
                    float y2 = tokenizer.nextFloat();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();

                    if (cmd == 's') {
                        x2 += currentX;
                        x += currentX;
                        y2 += currentY;
                        y += currentY;
                    }

                    float x1 = 2 * currentX - ctrlPointX;
                    float y1 = 2 * currentY - ctrlPointY;

                    path.cubicTo(x1, y1, x2, y2, x, y);
                    currentX = x;
                    currentY = y;
                    ctrlPointX = x2;
                    ctrlPointY = y2;
                    break;
                }
              case 'Q':
              case 'q': {
                wasCurve = true;
                float x1 = tokenizer.nextFloat();
                float y1 = tokenizer.nextFloat();
                float x = tokenizer.nextFloat();
                float y = tokenizer.nextFloat();

                if (Character.isLowerCase(cmd)) {
                  x1 += currentX;
                  x += currentX;
                  y1 += currentY;
                  y += currentY;
                }

                // The quadratic control q becomes two cubic controls placed two thirds of the way
                // from each end toward q: start (0,0), q (3,3) and end (6,0) give (2,2) and (4,2).
                float x2 = currentX + 2 * (x1 - currentX) / 3;
                float y2 = currentY + 2 * (y1 - currentY) / 3;

                path.cubicTo(x2, y2, x + 2 * (x1 - x) / 3, y + 2 * (y1 - y) / 3, x, y);

                currentX = x;
                currentY = y;
                // The quadratic control, not the cubic ones, is kept so that a following T
                // reflects it.
                ctrlPointX = x1;
                ctrlPointY = y1;
                break;
              }
                case 'A':
                case 'a': {
                    float rx = tokenizer.nextFloat();
                    float ry = tokenizer.nextFloat();
                    float theta = tokenizer.nextFloat();
                    int largeArc = tokenizer.nextFlag();
                    int sweepArc = tokenizer.nextFlag();
                    float x = tokenizer.nextFloat();
                    float y = tokenizer.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        x += currentX;
                        y += currentY;
                    }
                    // Arcs leave wasCurve false, so the control point resets to the arc's end.
                    addArc(path, currentX, currentY, x, y, rx, ry, theta,
                        largeArc, sweepArc);
                    currentX = x;
                    currentY = y;
                    break;
                }
            }
            if (!wasCurve) {
                ctrlPointX = currentX;
                ctrlPointY = currentY;
            }
            tokenizer.skipSeparators();
        }

        return path;
    }

    /**
     * Returns the signed angle in degrees from v0 to v1, within (-360, 360) because Java's % keeps
     * the sign. atan2 takes (x, y) here, which flips each angle's direction, so the difference
     * still runs from v0 to v1: angleBetween(1, 0, 0, 1) is 90.
     */
    private static float angleBetween(float v0x, float v0y, float v1x, float v1y) {
        return (float) Math.toDegrees(Math.atan2(v0x, v0y) - Math.atan2(v1x, v1y)) % 360f;
    }

    /**
     * Adds the arc from (x0,y0) to (x1,y1) with radii rx, ry rotated by theta degrees, and the two
     * flags choose one of four candidate arcs. arcTo joins from the path's current point, which
     * the caller keeps at (x0,y0).
     */
    private static void addArc(Path p, float x0, float y0, float x1, float y1, float rx, float ry, float theta,
                               int largeArc, int sweepArc) {

        // Sign of the radii is ignored (behaves as if absolute value is taken)
        rx = Math.abs(rx);
        ry = Math.abs(ry);

        if (rx == 0 || ry == 0) {
            // If rx = 0 or ry = 0, then arc is treated as a straight line segment (a "lineto")
            p.lineTo(x1, y1);
            return;
        }

        // Check if endpoints are the same
        if (x1 == x0 && y1 == y0) {
            // No arc to draw... don't bother
            return;
        }

        // Half the chord, rotated by -theta into the ellipse's own axes, gives the start point
        // relative to the chord midpoint.
        float half_dx = (x0 - x1) / 2f;
        float half_dy = (y0 - y1) / 2f;

        float theta_rad = (float) Math.PI * theta / 180f;
        float sin = (float) Math.sin(theta_rad);
        float cos = (float) Math.cos(theta_rad);

        float x0_ = (cos * half_dx + sin * half_dy);
        float y0_ = (half_dx * -sin + half_dy * cos);

        float x0_sq = x0_ * x0_;
        float y0_sq = y0_ * y0_;
        float rx_sq = rx * rx;
        float ry_sq = ry * ry;

        // Adjust rx and ry to prevent radii being too small to reach the target
        float l = (x0_sq / rx_sq + y0_sq / ry_sq) * 1.001f;
        // An l above 1 means the ellipse can't span the endpoints, so both radii grow by sqrt(l)
        // until it just fits: (0,0) to (10,0) with radii 2 gives l of about 6.26 and radii of
        // about 5.003. The 0.1% margin keeps the square root below from receiving a slightly
        // negative value, which would give NaN.
        if (l > 1) {
            float radiusScale = (float) Math.sqrt(l);
            rx *= radiusScale;
            ry *= radiusScale;
            rx_sq = rx * rx;
            ry_sq = ry * ry;
        }

        // The sign chooses between the two possible centres, and equal flags take the negative
        // root. The centre is found in the ellipse frame, then rotated back and offset by the
        // chord midpoint.
        float c_ = (float) (largeArc == sweepArc ? -1 : 1)
                * (float) Math.sqrt((rx_sq * ry_sq - rx_sq * y0_sq - ry_sq * x0_sq) / (ry_sq * x0_sq + rx_sq * y0_sq));
        float cx_ = c_ * rx * y0_ / ry;
        float cy_ = -c_ * ry * x0_ / rx;

        float cx = (cos * cx_ - sin * cy_) + ((x0 + x1) / 2f);
        float cy = (sin * cx_ + cos * cy_) + ((y0 + y1) / 2f);

        float v1x = (x0_ - cx_) / rx;
        float v1y = (y0_ - cy_) / ry;
        float v2x = (-x0_ - cx_) / rx;
        float v2y = (-y0_ - cy_) / ry;

        float theta1 = SvgParser.angleBetween(1, 0, v1x, v1y);
        float deltaTheta = SvgParser.angleBetween(v1x, v1y, v2x, v2y);

        // The sweep is forced to the flag's direction, negative for 0 and positive for 1, so -90
        // with sweep 1 becomes 270.
        if (sweepArc == 0 && deltaTheta > 0) {
            deltaTheta -= 360f;
        } else if (sweepArc != 0 && deltaTheta < 0) {
            deltaTheta += 360f;
        }

        // With no net rotation, as for theta 0 or 360, the oval can be drawn in place.
        if (theta % 360f == 0) {
            // Shortcut!
            TMP_BOUNDS.set(cx - rx, cy - ry,
                    cx + rx, cy + ry);
            p.arcTo(TMP_BOUNDS, theta1, deltaTheta);
        } else {
            // Draw an untransformed Arc in the correct location
            TMP_BOUNDS.set(-rx, -ry, rx, ry);

            // Move contents of path to an arc centered at the origin
            // - Zero rotation
            // - Translate by -(cx, cy)
            TMP_MATRIX.reset();
            // Path.arcTo only takes axis-aligned ovals, so the whole path so far moves into the
            // ellipse's frame, the arc is added around the origin, and everything moves back with
            // the forward matrix.
            TMP_MATRIX.postRotate(theta);
            TMP_MATRIX.postTranslate(cx, cy);
            TMP_MATRIX.invert(TMP_INVERSE);
            p.transform(TMP_INVERSE);

            // Draw the Arc
            p.arcTo(TMP_BOUNDS, theta1, deltaTheta);

            // Move contents of path back from the arc to centered at (cx,cy)
            // - Zero Translation
            // - Rotate by theta
            p.transform(TMP_MATRIX);
        }
    }


    /**
     * Collects the d attribute by id for every path element anywhere in the document, including
     * inside defs or masks. A repeated id keeps the last d seen. A path without an id is stored
     * under a null key, and one without a d as a null value, since HashMap accepts both.
     */
    private static class PathIdHandler extends DefaultHandler {

      RectF pathBounds = new IdentityRectF();
      RectF extent = new IdentityRectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY,
          Float.NEGATIVE_INFINITY);
      Integer docWidth = null;
      Integer docHeight = null;
      boolean inDefs = false;
      boolean inStyle = false;
      private boolean skipping = false;
      private int skipDepth = 0;
      private boolean inMask = false;
      HashMap<String,String> pathDefs;

        private PathIdHandler(HashMap<String,String> pathDefs) {
            this.pathDefs = pathDefs;
        }

      @Override
      public void startDocument() {
        }

      @Override
      public void endDocument()  {
        }
      @Override
      public void startElement(String namespace, String localName, String qName, Attributes attrs) {
            if (localName.equals("path")) {
              try {
              String id = getAttribute("id", attrs);
              String d = getAttribute("d", attrs);
              pathDefs.put(id, d);
              } catch (Exception ex) {
                  DebugUtils.logCrashFormat("SVG missing path def for: %s", getAttribute("id", attrs));
              }
            }
        }
        @Override
        public void characters(char[] ch, int start, int length)  {
        }

      @Override
      public void endElement(String namespace, String localName, String qName) {
        }
    }
    /**
     * Returns the value of the first attribute whose local name matches, so a prefixed attribute
     * with that local name also matches, and null when none does.
     */
    private static String getAttribute(String name, Attributes attributes) {
        String value = null;
        int n = attributes.getLength();
        for (int i = 0; i < n; i++) {
            if (attributes.getLocalName(i).equals(name)) {
                value = attributes.getValue(i);
                return value;
            }
        }
        return value;
    }

}
