/*
 * Drives a cloned avatar mesh from a keyframe text file stored next to the avatar's .wrl scene.
 * attachParent runs loadKeyframes, collectNodes and updatePoints in that order. loadKeyframes
 * reads, or takes from the cache, the translation rows, rotation rows and folder triples, and
 * sizes the time sensor array. collectNodes finds the first Shape's coordinate points and the
 * named sensors and interpolators in the clone. updatePoints rewrites those points from the saved
 * rest pose. Parsed arrays are kept in scene.keyframeCache by scene path, so avatars loaded from
 * the same path share them by reference; startAnimation later starts one sensor.
 */
import blaxxun.blaxxun3d;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import x3d.Field;
import x3d.Node;

class BasAvatar extends Avatar3D {

    /**
     * One slot per line containing "eventIn SFTime G" in the keyframe text; loadKeyframes sizes it
     * and collectNodes fills it with nodes named object id + "TS" + n, with n starting at 1.
     */
    private Node timeSensors[];
    /**
     * Point field of the first Shape child's coordinate node, replaced as a whole array by
     * updatePoints.
     */
    private Field pointField;
    /**
     * For each time sensor, 42 orientation interpolators and one position interpolator, all found
     * by name in collectNodes.
     */
    private Node orientationInterps[][], positionInterps[];
    /**
     * translations and rotations hold one keyframe row per value line (3 and 4 floats);
     * coordPoints is the point field as first read and basePoints a separate copy kept as the
     * untransformed pose.
     */
    private float translations[][], rotations[][], coordPoints[], basePoints[];	
    /**
     * Flat triples of folder number, first vertex and end vertex (exclusive), read from the
     * MFInt32 block.
     */
    private int coordIndex[];

    public BasAvatar(Gateway3D scene) {
        this.scene = scene;
    }

    /**
     * The object id string is passed to cloneHierarchy and is also the prefix collectNodes uses to
     * find nodes in the clone; any failure becomes an AvatarException naming the avatar.
     */
    protected void setParentNode(Node node) throws AvatarException {
        try {
            parentNode = scene.blaxxunBrowser.cloneHierarchy(node, getObjectId().toString());
            parentSet = true;
        }
        catch (Exception e) {
            throw new AvatarException("error cloning "+ getName());
        }
    }

    protected void attachParent() throws AvatarException {
        try {
            // Order matters: loadKeyframes sizes timeSensors, which collectNodes needs for its
            // arrays, and collectNodes sets pointField and basePoints, which updatePoints reads.
            // Any exception, parse errors included, is printed and rethrown as AvatarException.
            loadKeyframes(getUrl());
            collectNodes();
            updatePoints();
            super.attachParent();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new AvatarException("Can't initialise bas avatar "+ getName());
        }
    }

    private void collectNodes() throws Exception {
        try {
            Node shape = null;
            orientationInterps = new Node[timeSensors.length][42];
            positionInterps = new Node[timeSensors.length];
            // Only the first child of type Shape is used; without one, shape stays null and the
            // chained getField calls throw, which attachParent reports.
            Node children[] = parentNode.getField("children").getValueNodeArray(0, -1);
            for (int i = 0; i < children.length; i++) {
                if (children[i].getType().equals("Shape")) {
                    shape = children[i];
                    break;
                }
            }
            pointField = shape.getField("geometry").getValueNode().getField("coord").getValueNode().getField("point");
            coordPoints = pointField.getValueFloatArray(0, -1);
            // Copied element by element so every later transform starts from the pose first read,
            // not from points already moved.
            basePoints = new float[coordPoints.length];
            for (int i = 0; i < coordPoints.length; i++) {
                basePoints[i] = coordPoints[i];
            }
            String iNumber = "", jNumber = "";
            for (int i = 0; i < timeSensors.length; i++) {
                iNumber = new Integer(i + 1).toString();
                // Names are 1-based while slots are 0-based: slot 0 holds "<id>TS1", and with id
                // 7, sensor 2 and joint 5 the orientation lookup is "7OI2_5".
                timeSensors[i] = scene.findNode(parentNode, this.getObjectId().toString() + "TS" + iNumber);
                positionInterps[i] = scene.findNode(parentNode, getObjectId().toString() + "PI" + iNumber + "_1");
                for (int j = 0; j < 42; j++) {
                    jNumber = new Integer(j + 1).toString();
                    String nodeName = getObjectId().toString() + "OI" + iNumber + "_" + jNumber;
                    orientationInterps[i][j] = scene.findNode(parentNode, nodeName);
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    private void loadKeyframes(String scenePath) throws IOException {
		
        String sBuffer = "";
        String newKeys = "";
        int waitCount = 0;
        int timeSensorCount = 0;
        // The cache key is the full scene path; a hit reuses the arrays stored by an earlier
        // avatar rather than copies of them.
        Vector cached = (Vector)scene.keyframeCache.get(scenePath);
        if (cached == null) {
            URL keyFrameFile = null;
            BufferedReader in = null;
            // The keyframe file is the scene URL cut at the first ".wrl" with ".txt" appended; a
            // path without ".wrl" makes indexOf return -1 and substring throw.
            String fileName = scenePath.substring(0, scenePath.indexOf(".wrl"));
            String keyFrameName = fileName + ".txt";
            try {
                keyFrameFile = new URL(keyFrameName);
                in = new BufferedReader(new InputStreamReader(keyFrameFile.openStream()));
                try {
                    // Polls readiness at most 10 times, 500 ms apart; if the stream is still not
                    // ready nothing is read and newKeys stays empty.
                    for (; ! in.ready() && waitCount < 10; waitCount++)
                        try {Thread.sleep(500);} catch (InterruptedException e) { System.out.println(e); }
                }
                catch (IOException e) {
                    System.out.println(e);
                }
                if (in.ready()) {
                    // lines are joined with '#' as separator
                    while ((sBuffer = in.readLine()) != null) {
                        newKeys = newKeys + sBuffer + "#";
                        // Each line mentioning "eventIn SFTime G" counts as one time sensor.
                        if (sBuffer.indexOf("eventIn SFTime G") != -1)
                            timeSensorCount++;
                    }
                    in.close();
                }
            }
            catch (IOException e) {
                System.out.println(e);
            }
            finally {
                // Also closes the stream when it never got ready or a read failed.
                try { if (in != null) in.close(); } catch (IOException e) { }
            }
            // All three blocks are parsed from the same joined text; an empty text leaves keyCount
            // at 0, so the array size is -1 and allocation throws NegativeArraySizeException.
            parseValues(newKeys, "MFVec3f");
            parseValues(newKeys, "MFRotation");
            parseValues(newKeys, "MFInt32");
            Vector keyInfo = new Vector();
            keyInfo.addElement(translations);
            keyInfo.addElement(rotations);
            keyInfo.addElement(coordIndex);
            // Element order 0 to 3 must match the casts in the cached branch below.
            keyInfo.addElement(new Integer(timeSensorCount));
            scene.keyframeCache.put(scenePath, keyInfo);
        }
        else {
            translations = (float[][])cached.elementAt(0);
            rotations = (float[][])cached.elementAt(1);
            coordIndex = (int[])cached.elementAt(2);
            timeSensorCount = ((Integer)cached.elementAt(3)).intValue();
        }
        // Runs in both branches, so each avatar gets its own sensor array even when keyframe
        // arrays are shared.
        timeSensors = new Node[timeSensorCount];
    }

    // finds the value block of the given field type and parses its rows
    private void parseValues(String newKeys, String fieldName) {
        String lineBuffer  = "";
        String dataBuffer = "";
        int valuesToParse = 0;
        int fieldPos = -1;
        int scanFirst = 0;
        int scanLast = 0;
        int tempI = 0;
        int tempJ = 0;
        int keyCount = 0;
        int colCount = 0;
        int ii = 0;
        int okToParse = 0;
        // line is the unread rest of the text and ii the offset of its start in data, so scanFirst
        // and scanLast are offsets into the original text.
        String line = new String(newKeys);
        String data = new String(line);
        // Each pass moves to the next '#'-terminated line; loadKeyframes ends every line with '#',
        // so the loop stops after the last one.
        for (int i = 0; i < line.length(); i++) {
            line = line.substring(i, line.length());
            ii += i;
            i = line.indexOf("#");
            if (i != -1)
                lineBuffer = line.substring(0, i);
            // A block starts at a line containing fieldName and ends at the next line containing
            // ']'. The header and each line without ']' add to keyCount, so keyCount - 1 is the
            // number of value lines: a header, two value lines and a closing ']' line give
            // keyCount 3 and two rows.
            if (fieldPos > -1 || lineBuffer.indexOf(fieldName) > -1) {
                // okToParse marks the line after the header, where values begin.
                if (okToParse != 0) {
                    scanFirst = ii;
                    okToParse = 0;
                }
                if ((fieldPos == -1)) {
                    okToParse = 1;
                    fieldPos = lineBuffer.indexOf(fieldName);
                }
                // scanLast is the start of the ']' line, so values written on that line are not
                // parsed.
                if (lineBuffer.indexOf("]") != -1) {
                    scanLast = ii;
                    fieldPos = -1;
                }
                else {
                    keyCount++;
                }
            }
        }
        // Row width: 3 floats per MFVec3f row, 4 per MFRotation row (axis then angle, as in VRML),
        // and 3 ints per MFInt32 row stored flat in coordIndex.
        if (fieldName.equals("MFVec3f")) {
            translations = new float[keyCount - 1][3];
            colCount = 3;
            valuesToParse = 1;
        }
        if (fieldName.equals("MFRotation")) {
            rotations = new float[keyCount - 1][4];
            colCount = 4;
            valuesToParse = 2;
        }
        if (fieldName.equals("MFInt32")) {
            coordIndex = new int[(keyCount - 1) * 3];
            colCount = 3;
            valuesToParse = 3;
        }
        switch (valuesToParse) {
            case 1:
            case 2:
                // Cuts from the first value line up to, but not including, the '#' before the ']'
                // line.
                dataBuffer = data.substring(scanFirst, scanLast - 1);
                // The while body normally runs once, since after the last row tempI lies past the
                // end of dataBuffer.
                while (tempI < dataBuffer.length()) {
                    for (int j = 0; j < (keyCount - 1); j++) {
                        // dataBuffer shrinks to the rows not yet read, and tempI moves from a
                        // row's end to just past its '#'.
                        dataBuffer = dataBuffer.substring(tempI, dataBuffer.length());
                        tempI = dataBuffer.indexOf("#");
                        if (tempI == -1)
                            tempI = dataBuffer.length();
                        lineBuffer = dataBuffer.substring(0, tempI);
                        for (int r = 0; r < colCount; r++) {
                            // Values are split on spaces or commas after skipping leading spaces
                            // and tabs: "0 1 2," yields 0, 1 and 2, and the trailing comma ends
                            // the row.
                            while (lineBuffer.charAt(tempJ) == ' ' || lineBuffer.charAt(tempJ) == '\t') {
                                tempJ++;
                            }
                            int tokenEnd = tempJ;
                            while (lineBuffer.charAt(tokenEnd) != ' ' && lineBuffer.charAt(tokenEnd) != ',') {
                                tokenEnd++;
                                if (tokenEnd == lineBuffer.length())
                                    break;
                            }
                            Float tempF = new Float(lineBuffer.substring(tempJ, tokenEnd));
                            if (valuesToParse == 1)
                                translations[j][r] = tempF.floatValue();
                            if (valuesToParse == 2)
                                rotations[j][r] = tempF.floatValue(); 
                            // A row with fewer values than colCount stops early and leaves the
                            // rest of that array row at 0.
                            if ((tokenEnd + 1) < lineBuffer.length())
                                tempJ = tokenEnd + 1;
                            else
                                break;
                        }
                        tempI += 1;
                        tempJ = 0;
                    }
                }
                break;
            case 3:
                dataBuffer = data.substring(scanFirst, scanLast - 1);
                while (tempI <= dataBuffer.length()) {
                    // j steps by 3 because each row fills three consecutive coordIndex slots.
                    for (int j = 0; j < (keyCount - 1) * 3; j += 3) {
                        dataBuffer = dataBuffer.substring(tempI, dataBuffer.length());
                        tempI = dataBuffer.indexOf("#");
                        if (tempI == -1)
                            tempI = dataBuffer.length();
                        lineBuffer = dataBuffer.substring(0, tempI);
                        for (int r = 0; r < colCount; r++) {
                            while (lineBuffer.charAt(tempJ) == ' ' || lineBuffer.charAt(tempJ) == '\t') {
                                tempJ++;
                            }
                            int tokenEnd = tempJ;
                            while (lineBuffer.charAt(tokenEnd) != ' ' && lineBuffer.charAt(tokenEnd) != ',') {
                                tokenEnd++;
                                if (tokenEnd == lineBuffer.length())
                                    break;
                            }
                            Float tempF = new Float(lineBuffer.substring(tempJ, tokenEnd));
                            // Values are parsed as Float and truncated to int, so "4.0" reads as
                            // 4.
                            coordIndex[j + r] = (int)tempF.floatValue();
                            if ((tokenEnd + 1) < lineBuffer.length())
                                tempJ = tokenEnd + 1;
                            else
                                break;
                        }
                        tempI += 1;
                        tempJ = 0;
                    }
                }
                break;
            default:
                break;
        } 
    }

    protected void startAnimation(int arrayElement) {
        // arrayElement is 0-based, so 0 starts the sensor named with "TS1"; startTime is the
        // current wall-clock time in seconds.
        timeSensors[arrayElement].getField("startTime").setValueDouble(System.currentTimeMillis() / 1000.0);
    }

    protected void updatePoints() {
        // Always transforms basePoints, so a repeated call recomputes the pose instead of
        // compounding it.
        float newPoints[] = transformPoints(basePoints, coordIndex, translations, rotations);
        pointField.setValueFloatArray(0, -1, newPoints);
    }

    // coordIndex holds triples of (folder, first point, end point); folder matrices are chained
    private float[] transformPoints(float points[], int coordIndex[], float translations[][], float rotations[][]) {
        int folder = 0;
        float vertex[];
        int startPoint = 0;
        int endPoint = 0;
        int maxFolderIndex = 0;
        float newPoints[] = new float[points.length];
        float inPts[][] = new float[points.length / 3][3];
        float outPts[][] = new float[points.length / 3][3];
        float matrices[][];
        // The matrix table is sized by the highest folder number: coordIndex {0,0,10, 1,10,25}
        // gives two matrices.
        for (int i = 0; i < coordIndex.length; i += 3) {
            folder = coordIndex[i];
            if (maxFolderIndex < folder)
                maxFolderIndex = folder;
        }
        matrices = new float[maxFolderIndex + 1][12];            
        for (int i = 0; i < coordIndex.length; i += 3) {
            folder = coordIndex[i];
            startPoint = coordIndex[i + 1];
            endPoint = coordIndex[i + 2];
            // Triple k (i / 3) uses keyframe row k, so translations and rotations need at least as
            // many rows as there are triples. Chaining reads matrices[folder - 1], so that
            // folder's triple must come earlier; otherwise its row is still all zeros.
            matrices[folder] = buildMatrix(translations[i / 3], rotations[i / 3]);
            if (folder != 0)
                blaxxun3d.concatenateMatrix(matrices[folder], matrices[folder - 1], matrices[folder]);
            // inPts is rebuilt from the unchanged input on each pass, so every range is
            // transformed from the original points.
            for (int j = 0; j < points.length; j += 3) {
                inPts[j / 3][0] = points[j];
                inPts[j / 3][1] = points[j + 1];
                inPts[j / 3][2] = points[j + 2];
            }
            // endPoint is exclusive: with {1,10,25} vertices 10 to 24 use folder 1's chained
            // matrix. Vertices that no triple covers stay at 0,0,0 because outPts starts
            // zero-filled.
            for (int j = startPoint; j < endPoint; j++) {
                vertex = inPts[j];
                outPts[j] = AbstractNavigation.vMatrixMul(vertex, matrices[folder]);
            }
            for (int j = 0; j < points.length; j += 3) {
                newPoints[j] = outPts[j / 3][0];
                newPoints[j + 1] = outPts[j / 3][1];
                newPoints[j + 2] = outPts[j / 3][2];
            }
        }
        return newPoints;           
    }

    private float[] buildMatrix(float v[], float r[]) {
        float result[] = new float[12];

        // The translation goes into elements 9 to 11 of the 12-float matrix, after unitMatrix and
        // before rotationMatrix is applied to the same array.
        blaxxun3d.unitMatrix(result);
        result[9] = v[0];
        result[10] = v[1];
        result[11] = v[2];
        blaxxun3d.rotationMatrix(r[0], r[1], r[2], r[3], result);
        return result;
    }
}
