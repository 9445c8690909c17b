/*
 * Loads a Wavefront-style OBJ model from app assets into flat float arrays: vertex positions
 * scaled down by 50, and their matching normals. The reader collects v and vn lines as coordinate
 * triples and f lines as groups of four vertex tokens. It then expands each group into two
 * triangles, (1,2,3) and (1,3,4), writing 18 floats per group into positions and into normals in
 * the same order.
 */
package com.ralnevio.facesdk.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class ObjModelLoader {

    /**
     * Each group of four face tokens fills 18 consecutive floats here and in positions, so entry k
     * of one array belongs to entry k of the other.
     */
    public final float[] normals;
    public final float[] positions;

    public ObjModelLoader(Context context, String modelPath) {
        Vector<Float> pos = new Vector<Float>();
        Vector<Float> norm = new Vector<Float>();
        Vector<String> facesRaw = new Vector<String>();
        BufferedReader in = null;
        // An IOException while opening or reading is swallowed, so the arrays are built from
        // whatever lines were read, and they are empty if the asset cannot be opened.
        try {
            
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(modelPath)));

            String line;
            while ((line = in.readLine()) != null) {
                // Lines are split on single spaces, so tokens must be separated by exactly one
                // space; other line types such as vt are ignored.
                String[] tokens = line.split(" ");
                switch (tokens[0]) {
                    case "v":
                        pos.add(Float.valueOf(tokens[1]));
                        pos.add(Float.valueOf(tokens[2]));
                        pos.add(Float.valueOf(tokens[3]));
                        break;
                    case "vn":
                        norm.add(Float.valueOf(tokens[1]));
                        norm.add(Float.valueOf(tokens[2]));
                        norm.add(Float.valueOf(tokens[3]));
                        break;
                    case "f":
                        // Faces with five or more vertices are broken into four-token groups by
                        // addFaceIndices; any other face is taken as exactly four vertex tokens.
                        if (tokens.length > 5) {
                            addFaceIndices(tokens, facesRaw);
                        } else {
                            facesRaw.add(tokens[1]);
                            facesRaw.add(tokens[2]);
                            facesRaw.add(tokens[3]);
                            facesRaw.add(tokens[4]);
                        }
                        break;
                }
            }
        } catch (IOException e) {

        } finally {
            try {

                if (in != null)
                    in.close();

            } catch (IOException e) {
            }
        }

        // 18 floats per four-token group: two triangles of three vertices, each with three
        // components.
        normals = new float[(facesRaw.size() / 4) * 9 * 2];
        positions = new float[(facesRaw.size() / 4) * 9 * 2];

        int index = 0; 
        for (int i = 0; i < facesRaw.size(); i += 4) {
            if (i + 3 > facesRaw.size())
                break;

            String f1 = facesRaw.get(i);
            String f2 = facesRaw.get(i + 1);
            String f3 = facesRaw.get(i + 2);
            String f4 = facesRaw.get(i + 3);

            String[] f1arr = f1.split("/");
            String[] f2arr = f2.split("/");
            String[] f3arr = f3.split("/");
            String[] f4arr = f4.split("/");


            // The first slash field is a 1-based position index, converted to a float offset, so
            // index 3 gives offset 6. Short.parseShort limits indices to 32767.
            int offset1 = (Short.parseShort(f1arr[0]) - 1) * 3;
            int offset2 = (Short.parseShort(f2arr[0]) - 1) * 3;
            int offset3 = (Short.parseShort(f3arr[0]) - 1) * 3;
            int offset4 = (Short.parseShort(f4arr[0]) - 1) * 3;

            index = copyScaledPositions(index, offset1, pos);
            index = copyScaledPositions(index, offset2, pos);
            index = copyScaledPositions(index, offset3, pos);
            index = copyScaledPositions(index, offset1, pos);
            index = copyScaledPositions(index, offset3, pos);
            index = copyScaledPositions(index, offset4, pos);

        }

        index = 0;
        for (int i = 0; i < facesRaw.size(); i += 4) {
            String f1 = facesRaw.get(i);
            String f2 = facesRaw.get(i + 1);
            String f3 = facesRaw.get(i + 2);
            String f4 = facesRaw.get(i + 3);


            String[] f1arr = f1.split("/");
            String[] f2arr = f2.split("/");
            String[] f3arr = f3.split("/");
            String[] f4arr = f4.split("/");
            // The third slash field is the normal index, so tokens need the v/vt/vn or v//vn form;
            // "1//2" splits to ["1", "", "2"].
            int offset1 = (Short.parseShort(f1arr[2]) - 1) * 3;
            int offset2 = (Short.parseShort(f2arr[2]) - 1) * 3;
            int offset3 = (Short.parseShort(f3arr[2]) - 1) * 3;
            int offset4 = (Short.parseShort(f4arr[2]) - 1) * 3;

            index = copyNormals(index, offset1, norm);
            index = copyNormals(index, offset2, norm);
            index = copyNormals(index, offset3, norm);
            index = copyNormals(index, offset1, norm);
            index = copyNormals(index, offset3, norm);
            index = copyNormals(index, offset4, norm);

        }
    }


    private int copyNormals(int position, int offset, Vector<Float> norm) {
        normals[position++] = norm.get(offset++);
        normals[position++] = norm.get(offset++);
        normals[position++] = norm.get(offset++);
        return position;
    }


    /**
     * Adds two four-token groups per step, the second starting from the second vertex token: for f
     * a b c d e, one step gives (a, b, c, d) and (b, c, d, e).
     */
    private void addFaceIndices(String[] tokens, Vector<String> facesRaw) {
        for (int i = 2; i + 3 < tokens.length; ) {
            facesRaw.add(tokens[1]);
            facesRaw.add(tokens[i++]);
            facesRaw.add(tokens[i]);
            facesRaw.add(tokens[i + 1]);
            facesRaw.add(tokens[2]);
            facesRaw.add(tokens[i]);
            facesRaw.add(tokens[i + 1]);
            facesRaw.add(tokens[i + 2]);
        }
    }


    /**
     * offset is the float offset of the vertex in pos. Coordinates are divided by 50, so 100 ->
     * 2.0.
     */
    private int copyScaledPositions(int position, int offset, Vector<Float> pos) {
        positions[position++] = pos.get(offset++) / 50.0f;
        positions[position++] = pos.get(offset++) / 50.0f;
        positions[position++] = pos.get(offset++) / 50.0f;
        return position;
    }

}
