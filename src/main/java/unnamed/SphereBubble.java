package unnamed;

import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;

// Bubble drawn as a sphere mesh; all instances copy one shared mesh.
public final class SphereBubble extends Bubble {
  
  // Sphere mesh built on first load and copied for each bubble.
  private static Mesh sharedMesh = null;
    
  public SphereBubble(int color, String spriteLocation) throws Exception {
    super(color, spriteLocation);
  }

  public final void load() throws Exception { 
    // Generate the template once, then clone it for each bubble instance.
    if (sharedMesh == null) {
      // Shared by every instance; built and scaled on the first load only.
      MeshFactory meshFactory = new MeshFactory();

      sharedMesh = meshFactory.createIcosphere();

      // Applied to the template, so every copy starts at radius about 0.5.
      sharedMesh.scale(.5f, .5f, .5f);

    }
    
    // The copy gets its own appearance below, so coloring one bubble leaves the others as they
    // are.
    mesh = (Mesh) sharedMesh.duplicate();

    // Each copy gets its own appearance in the bubble's color.
    mesh.setAppearance(0, GraphicsHelper.createAppearance(null, Material.AMBIENT | Material.SPECULAR, color, false, -1));

  }
  
  public final void update() {
    if (bubbleSize != 0) return;
  }
  
}
