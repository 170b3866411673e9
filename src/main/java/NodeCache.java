/*
 * Keeps loaded M3G scene nodes in a static cache of 20 slots, held in two parallel arrays where
 * ids[i] names the node in nodes[i]. loadStage reads the model files of one stage and files each
 * under an id and a slot fixed in its code. getNode and getGroupChild find nodes by a linear scan
 * of ids. Stages reuse slots, so loading one stage can push out nodes filed by another. createQuad
 * and resampleImage are standalone helpers for textured quads and image scaling.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class NodeCache {

    public static SaveManager game;  

    /**
     * Both arrays stay null until the first cacheNode and return to null after clearCache. A slot
     * whose id is 0 counts as empty, so 0 cannot serve as a real id.
     */
    private static Node[] nodes = null;
    private static int[] ids;


    //ajoute un node au cache
    private static void cacheNode(int id, Node node, int index) {
        // An id already anywhere in the cache is left as it is, even if the new node differs.
        // Otherwise the given slot is overwritten whatever it held, so its old id drops out. For
        // example, stage 3 files id 22 in slot 15; after stage 4 files id 27 there, getNode(22)
        // returns null. index must be 0 to 19.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return; //deja present
                }
            }
            ids[index] = id;
            nodes[index] = node;
        } else {
            // The first call allocates the 20 slots.
            ids = new int[20];
            nodes = new Node[20];
            ids[index] = id;
            nodes[index] = node;
        }
    }

    //obtenir un node
    public static final Node getNode(int id) {
        // The first slot whose id matches wins; null means the id is absent or nothing has been
        // cached.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return nodes[i];                   
                }
            }
        } else {
            return null;
        }
        return null;
    }

    //obtenir le mesh enfant du groupe
    public static final Node getGroupChild(int groupNodeID, int index) {
        // The cached node must be a Group whose child at index is a Mesh, or the casts throw
        // ClassCastException. The message is printed only when the id is not found or nothing is
        // cached.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) 
            {
                if (ids[i] == groupNodeID) 
                {   
                    return (Mesh) ((Group) nodes[i]).getChild(index);
                }
            }
        }

        System.out.println("Object not group with ID   " + groupNodeID);
        return null;
    }

    //supprime le node du cache
    public static final void removeNode(int id) {
        // Marks every slot holding the id as free with 0. ids is read without a null check, so
        // call this only after something has been cached.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                ids[i] = 0;
                nodes[i] = null;
            }
        }
    }

    //clear le cache
    public static final void clearCache() {
        // From here getNode returns null for every id until cacheNode allocates fresh arrays.
        if (ids != null) {
            ids=null;
            nodes=null;
        }
    }

    //cree la base d'un quad dynamique
    public static final Mesh createQuad(int blending, boolean depthWrite, boolean depthTest,
            int culling, int shading, boolean perspectiveCorrection, Image2D image) {
        // Builds a two-by-two square in the z = 0 plane, textured with image.
        Mesh meshQuad = null;
        VertexBuffer vertexBuffer = new VertexBuffer();

        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.ALPHA_ADD);
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setDepthTestEnable(false);

        Appearance appearance = new Appearance();
        appearance.setCompositingMode(compositingMode);
        appearance.setTexture(0, new Texture2D(image));

        // Create polygon mode:
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        polygonMode.setShading(PolygonMode.SHADE_FLAT);
        polygonMode.setPerspectiveCorrectionEnable(false);
        appearance.setPolygonMode(polygonMode);

        // Create position array for vertices 
        byte[] positionArrayByte = new byte[12];
        // Four vertices of three byte components each, counting the entries left at zero: (-1, 1,
        // 0), (1, 1, 0), (1, -1, 0) and (-1, -1, 0).
        VertexArray positionArray = new VertexArray(4, 3, 1);
        positionArrayByte[0] = -1;
        positionArrayByte[1] = 1;
        positionArrayByte[3] = 1;
        positionArrayByte[4] = 1;
        positionArrayByte[6] = 1;
        positionArrayByte[7] = -1;
        positionArrayByte[9] = -1;
        positionArrayByte[10] = -1;
        positionArray.set(0, 4, positionArrayByte);
        vertexBuffer.setPositions(positionArray, 1F, new float[]{0F, 0F, 0F}); // scale 1, no bias

        // Create texture coordinate array for vertices 
        short[] textureCoordinates = new short[8];
        // Two short components per vertex give (0, 0), (0, 32), (32, 32) and (32, 0); the 1/32
        // scale below maps these to the texture corners, 0 to 1.
        textureCoordinates[3] = (short) 32;
        textureCoordinates[4] = (short) 32;
        textureCoordinates[5] = (short) 32;
        textureCoordinates[6] = (short) 32;

        VertexArray texcoordArray = new VertexArray(4, 2, 2);
        texcoordArray.set(0, 4, textureCoordinates);

        // Scale texture coordinates by 1/32
        float tu = (float) (1F / (float) (1 << 5));
        vertexBuffer.setTexCoords(0, texcoordArray, tu, new float[]{0F, 0F});

        // two strips: (0,2,1) (3,2,0)
        int[] indices = new int[6];
        // The zero entries complete the list. Each strip has three indices, so each is one
        // triangle, and the two share the diagonal from vertex 0 to vertex 2.
        indices[1] = 2;
        indices[2] = 1;
        indices[3] = 3;
        indices[4] = 2;

        // Both triangles wind counterclockwise seen from +z, so with back-face culling and the M3G
        // default winding the quad is visible only from the +z side.
        TriangleStripArray tristrip = new TriangleStripArray(indices, new int[]{3, 3});
        meshQuad = new Mesh(vertexBuffer, tristrip, appearance);

        return meshQuad;
    }

    //redimmensionne l'image 
    public static Image resampleImage(Image i, int newWidth, int newHeight) {
        // Nearest-neighbour resize that steps through the source with integer arithmetic. For each
        // output pixel the column moves xStep, plus one more whenever the carried remainder
        // reaches newWidth, and rows advance the same way. For 10×10 to 4×4, xStep 2 and remainder
        // 2 pick columns 0, 2, 5 and 7, and rows 0, 2, 5 and 7.
        int[] in = new int[i.getHeight() * i.getWidth()];
        i.getRGB(in, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
        int[] out = new int[newWidth * newHeight];
        // Each row of the inner loop moves inIndex by exactly one source width (xStep × newWidth
        // plus xRemainder carries). This adds the remaining whole rows, (height / newHeight − 1) ×
        // width; from 10 to 4 that is one more row of 10.
        int rowSkip = i.getHeight() / newHeight * i.getWidth() - i.getWidth();
        // Leftover rows are spread like the column remainder: each time carryY reaches newHeight,
        // one extra source row is skipped.
        int yRemainder = i.getHeight() % newHeight;
        int xStep = i.getWidth() / newWidth;
        int xRemainder = i.getWidth() % newWidth;
        int ty, tx;

        int outIndex = 0;
        int inIndex = 0;
        int carryY = 0;
        for (ty = newHeight; ty > 0; ty--) {
            int carryX = 0;
            for (tx = newWidth; tx > 0; tx--) {  //getpixels
                out[outIndex++] = in[inIndex];
                inIndex += xStep;
                carryX += xRemainder;
                if (carryX >= newWidth) {
                    carryX -= newWidth;
                    inIndex++;
                }
            }
            inIndex += rowSkip;

            carryY += yRemainder;
            if (carryY >= newHeight) {
                carryY -= newHeight;
                inIndex += i.getWidth();
            }
        }
        // The true flag keeps the alpha channel of the sampled pixels.
        return Image.createRGBImage(out, newWidth, newHeight, true);
    }

    //Charge les modeles d'une etape
    public static void loadStage(int stage) {

        // A failed model load throws out of the switch, so the rest of that stage's models are
        // skipped; the exception is printed and not passed on.
        try {
                switch (stage) {
                         // Files the Alexia and sword models in slots 0 and 1; stage 6 later
                         // reuses slot 0.
                         case -1: {
                            Node alexia = ModelLoader.load("/common/Alexia.m3g");
                            if (getNode(1) == null) {
                                cacheNode(1, alexia, 0);
                            }

                            if (getNode(2) == null) {
                                cacheNode(2, ModelLoader.load("/common/sword.m3g"), 1);
                            }
                        }
                         break;

                        // Uses slots 2 to 4, the same slots stage 1 fills with ids 6, 7 and 9, so
                        // loading either stage pushes out those ids of the other.
                        case 0: {
                            if (getNode(3) == null) {
                                cacheNode(3, ModelLoader.load("/Alexia_kingdom.m3g"), 2);
                            }

                            if (getNode(4) == null) {
                                cacheNode(4, ModelLoader.load("/Battlements.m3g"), 3);
                            }

                            if (getNode(5) == null) {
                                cacheNode(5, ModelLoader.load("/GameTitle.m3g"), 4);
                            }
                        }
                        break;

                        // Slots 2 to 9. Id 7 is the blood model each Fighter takes at
                        // construction, so this stage must load before any Fighter is built.
                        case 1: {
                            if (getNode(6) == null) {
                                cacheNode(6, ModelLoader.load("/common/soldier.m3g"), 2);
                            }

                            if (getNode(7) == null) {
                                cacheNode(7, ModelLoader.load("/common/blood.m3g"), 3);
                            }
                            
                            
                            if (getNode(9) == null) {
                                cacheNode(9, ModelLoader.load("/common/monk.m3g"), 4);
                            }
                            if (getNode(10) == null) {
                                cacheNode(10, ModelLoader.load("/common/glow.m3g"), 5);
                            }
                             if (getNode(11) == null) {
                                cacheNode(11, ModelLoader.load("/common/direction.m3g"), 6);
                            }
                             if (getNode(12) == null) {
                                cacheNode(12, ModelLoader.load("/common/SwordEffect.m3g"), 7);
                            }
                             if (getNode(13) == null) {//Blood Scattering
                                cacheNode(13, ModelLoader.load("/common/bloodScatter.m3g"), 8);
                            }
                             if (getNode(14) == null) {//Winning Effect
                                cacheNode(14, ModelLoader.load("/common/winningEffect.m3g"), 9);
                            }


                        }
                        break;

                        // Slots 10 to 14.
                        case 2: {

                              if (getNode(16) == null) {
                                cacheNode(16, ModelLoader.load("/common/strikeEffect.m3g"), 10);
                                 }
                             if (getNode(17) == null) {
                                cacheNode(17, ModelLoader.load("/common/receivedEffect.m3g"), 11);
                                 }

                             if (getNode(18) == null) {
                                cacheNode(18, ModelLoader.load("/common/orb.m3g"), 12);
                                 }

                             if (getNode(19) == null) {
                                cacheNode(19, ModelLoader.load("/common/BloodParticles4.m3g"), 13);
                                 }

                                if (getNode(20) == null) {
                                cacheNode(20, ModelLoader.load("/common/health.m3g"), 14);
                                 }

                        }
                        break;




                       // Slots 15 and 16, which stages 4 and 6 also use, and stage 10 uses 16.
                       case 3: {

                            if (getNode(22) == null) {
                                cacheNode(22, ModelLoader.load("/Level1/set.m3g"), 15);
                            }
                           
                            if (getNode(23) == null) {
                                cacheNode(23, ModelLoader.load("/Level1/Trees.m3g"), 16);
                            }
                        
                        
                        }
                        break;

                         //level 2
                         case 4: {

                            // Slots 15 to 17 and 19; stage 5 adds slot 18.
                            if (getNode(26) == null) {
                                cacheNode(26, ModelLoader.load("/Level2/L2_left_walls.m3g"),  19);
                            }



                             if (getNode(27) == null) {
                                cacheNode(27, ModelLoader.load("/Level2/L2_left_huts.m3g"),  15);
                            }


                             if (getNode(28) == null) {
                                cacheNode(28, ModelLoader.load("/Level2/L2_right_huts.m3g"),  16);
                            }


                             if (getNode(29) == null) {
                                cacheNode(29, ModelLoader.load("/Level2/L2_right_walls.m3g"),  17);
                            }

                        }
                        break;

                        case 5: {

                            if (getNode(30) == null) {
                                cacheNode(30, ModelLoader.load("/Level2/Level2_wood.m3g"),  18);
                            }
                       
                        }
                        break;



                        //level 3
                         case 6: {

                            // Spans slots 15 to 19 plus 0 and 2, so it pushes out id 1 from stage
                            // -1 and id 6 from stage 1; LoadingScreen's level 3 loads it without
                            // either of those stages.
                            if (getNode(33) == null) {
                                cacheNode(33, ModelLoader.load("/Level3/effect.m3g"),  19);
                            }


                            if (getNode(34) == null) {
                                cacheNode(34, ModelLoader.load("/AlexiaH.m3g"),  18);
                            }


                             if (getNode(35) == null) {
                                cacheNode(35, ModelLoader.load("/Chaser.m3g"),  17);
                            }

                             if (getNode(36) == null) {
                                cacheNode(36, ModelLoader.load("/Level3/Trap.m3g"),  16);
                            }
                             
                             if (getNode(37) == null) {
                                cacheNode(37, ModelLoader.load("/Level3/obstacle.m3g"),  15);
                            }

                             if (getNode(38) == null) {
                                cacheNode(38, ModelLoader.load("/Horse.m3g"),  0);
                            }


                             if (getNode(39) == null) {
                                cacheNode(39, ModelLoader.load("/common/SwordEffectH.m3g"),  2);
                            }

                        }
                        break;

                        case 7: {

                            // Slots 3 to 7, which stages 1 and 9 also use.
                            if (getNode(41) == null) {
                                cacheNode(41, ModelLoader.load("/Level3/Tiles.m3g"),  3);
                            }


                             if (getNode(42) == null) {
                                cacheNode(42, ModelLoader.load("/Level3/skybox.m3g"),  4);
                            }


                             if (getNode(43) == null) {
                                cacheNode(43, ModelLoader.load("/Level3/tree.m3g"),  5);
                              }


                               if (getNode(44) == null) {
                                cacheNode(44, ModelLoader.load("/Level3/bush.m3g"),  6);
                              }

                              if (getNode(45) == null) {
                                cacheNode(45, ModelLoader.load("/Level3/rock.m3g"),  7);
                              }

                        }
                        break;

                        //level 4
                        case 8: {

                            // Slot 19 only.
                            if (getNode(46) == null) {
                                cacheNode(46, ModelLoader.load("/Level4/L4_set_1.m3g"),  19);
                            }



                        }
                        break;



                        //level 5
                        case 9: {

                            // Slots 3 to 8, shared with stages 1 and 7.
                            if (getNode(47) == null) {
                                cacheNode(47, ModelLoader.load("/Level5/fire.m3g"),  3);
                            }


                             if (getNode(48) == null) {
                                cacheNode(48, ModelLoader.load("/Level5/blasting.m3g"),  4);
                            }


                             if (getNode(49) == null) {
                                cacheNode(49, ModelLoader.load("/Level5/skybox.m3g"),  5);
                              }


                               if (getNode(50) == null) {
                                cacheNode(50, ModelLoader.load("/Level5/Tiles.m3g"),  6);
                              }

                              if (getNode(51) == null) {
                                cacheNode(51, ModelLoader.load("/Level5/tree.m3g"),  7);
                              }

                              if (getNode(52) == null) {
                                cacheNode(52, ModelLoader.load("/Level5/trebuchet.m3g"),  8);
                              }


                        }
                        break;

                        //level 6
                        case 10: {

                            // Slots 19, 18 and 16.
                            if (getNode(53) == null) {
                                cacheNode(53, ModelLoader.load("/Level6/L6.m3g"),  19);
                            }


                            if (getNode(54) == null) {
                                cacheNode(54, ModelLoader.load("/Level6/Spear.m3g"),  18);
                            }
                             
                             if (getNode(57) == null) {
                                cacheNode(57, ModelLoader.load("/Level6/effect1change.m3g"),  16);
                            }



                        }
                        break;


                        //level 7
                        case 11: {

                            // Slot 19, shared with stages 4, 6, 8 and 10.
                            if (getNode(55) == null) {
                                cacheNode(55, ModelLoader.load("/Level7/Level7.m3g"),  19);
                            }

                        }
                        break;


                }





        } catch (Exception e) {
            e.printStackTrace();
        }



    }



}
