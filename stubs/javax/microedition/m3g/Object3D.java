/* Stand-in for the M3G API (JSR-184), written from the game's calls; its renderer draws no geometry. */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
  int userID;

  public void setUserID(int userID) { this.userID = userID; }

  public Object3D find(int userID) { return this.userID == userID ? this : null; }

  public Object3D duplicate() {
    try {
      return (Object3D) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
