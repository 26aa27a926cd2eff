/*
 * Describes one georeference point: a pixel in a picture tied to a geographic position (latitude,
 * longitude, optional altitude), local x/y/z coordinates, pixel size and the picture or map
 * version it belongs to. Two enums qualify the pixel: where inside the pixel the coordinate sits,
 * and which corner of the picture, if any, the pixel is. Fields start null, except that the pixel
 * defaults to (1, 1) with the coordinate at its center in the upper-left corner. toGeoPoint and
 * setGeoCoordinate convert to and from UtmCoordinate, and isPersisted decides from the id alone.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.UtmCoordinate;

import java.io.Serializable;
import java.util.Date;

public class GeoInformation
  implements Serializable
{
  
  /** 
   * Position of a coordinate within a pixel.
   */
  public enum CoordinateInPixel
  {
    UPPER_LEFT,
    UPPER_RIGHT,
    LOWER_LEFT,
    LOWER_RIGHT,
    CENTER;
  }
  
  /**
   * Position of a pixel within the picture.
   */
  public enum PixelInPicture
  {
    UPPER_LEFT,
    UPPER_RIGHT,
    LOWER_LEFT,
    LOWER_RIGHT,
    OTHER;
  }
  
  private static final long serialVersionUID = 1L;
  /**
   * Null until set; only values of 1 or more make isPersisted return true.
   */
  private Integer             geoInfoId           = null;
  private Integer             pictureVersionId    = null;
  private Integer             mapVersionId        = null;
  private Double              pixelSizeX          = null;
  private Double              pixelSizeY          = null;
  private Double              longitude           = null;
  private Double              latitude            = null;
  private Double              altitude            = null;
  private Double              localCoordinateX    = null;
  private Double              localCoordinateY    = null;
  private Double              localCoordinateZ    = null;
  /**
   * Pixel coordinates default to 1 rather than 0, so a point made with the no-argument constructor
   * sits at pixel (1, 1).
   */
  private Integer             pixelCoordinateX    = 1;
  private Integer             pixelCoordinateY    = 1;
  /**
   * Defaults for the no-argument constructor; the enum setters ignore null, so they keep these or
   * any earlier value.
   */
  private CoordinateInPixel   coordinatePositionsInPixel   = CoordinateInPixel.CENTER;
  private PixelInPicture      pixelPositionInPicture  = PixelInPicture.UPPER_LEFT;
  private Date                timestamp           = null;
  
  
  public GeoInformation() {
  }
  
  /**
   * Copies only latitude and longitude from g, so any altitude on g is not taken over and local
   * coordinates stay null. The enum arguments are assigned directly, so unlike the setters a null
   * passes through.
   */
  public GeoInformation( UtmCoordinate g, int pixel_x, int pixel_y, CoordinateInPixel depicuPos, PixelInPicture puipPos ) {
    longitude = g.getLongitude();
    latitude = g.getLatitude();
    pixelCoordinateX = pixel_x;
    pixelCoordinateY = pixel_y;
    coordinatePositionsInPixel = depicuPos;
    pixelPositionInPicture  = puipPos;
  }
  
  public void setPictureVersionId( int pictureVersionId ) {
    this.pictureVersionId = pictureVersionId;
  }
  
  public void setMapVersionId( int mapVersionId ) {
    this.mapVersionId = mapVersionId;
  }
  
  public void setPixelSizeX( Double pixelSizeX ) {
    this.pixelSizeX = pixelSizeX;
  }
  
  public void setPixelSizeY( Double pixelSizeY ) {
    this.pixelSizeY = pixelSizeY;
  }
  
  public void setLongitude( Double longitude ) {
    this.longitude = longitude;
  }
  
  public void setLatitude( Double latitude ) {
    this.latitude = latitude;
  }
  
  public void setAltitude( Double altitude ) {
    this.altitude = altitude;
  }
  
  public void setLocalCoordinateX( Double localX ) {
    this.localCoordinateX = localX;
  }
  
  public void setLocalCoordinateY( Double localY ) {
    this.localCoordinateY = localY;
  }
  
  public void setLocalCoordinateZ( Double localZ ) {
    this.localCoordinateZ = localZ;
  }
  
  public void setPixelCoordinateX( int pixelX ) {
    this.pixelCoordinateX = pixelX;
  }
  
  public void setPixelCoordinateY( int pixelY ) {
    this.pixelCoordinateY = pixelY;
  }
  
  /**
   * A null position is ignored and the current value kept.
   */
  public void setCoordinatePositionsInPixel( CoordinateInPixel position ) {
    if ( position != null ) this.coordinatePositionsInPixel = position;
  }
  
  public void setPixelPositionInPicture( PixelInPicture position ) {
    if ( position != null ) this.pixelPositionInPicture = position;
  }
  
  public void setTimestamp( Date timestamp ) {
    this.timestamp = timestamp;
  }
  public void setGeoInfoId( Integer geoInfoId ) {
    this.geoInfoId = geoInfoId;
  }
  
  public Integer getGeoInfoId() {
    return this.geoInfoId;
  }
  
  public Integer getPictureVersionId() {
    return this.pictureVersionId;
  }
  
  public Integer getMapVersionId() {
    return this.mapVersionId;
  }
  
  public Double getPixelSizeX() {
    return this.pixelSizeX;
  }
  
  public Double getPixelSizeY() {
    return this.pixelSizeY;
  }
  
  public Double getLongitude() {
    return this.longitude;
  }
  
  public Double getLatitude() {
    return this.latitude;
  }
  
  public Double getAltitude() {
    return this.altitude;
  }
  
  public Double getLocalCoordinateX() {
    return this.localCoordinateX;
  }
  
  public Double getLocalCoordinateY() {
    return this.localCoordinateY;
  }
  
  public Double getLocalCoordinateZ() {
    return this.localCoordinateZ;
  }
  
  /**
   * Altitude is set on the result only when known, so a null altitude leaves the new
   * UtmCoordinate's own value untouched.
   */
  public UtmCoordinate toGeoPoint() {
    UtmCoordinate g = new UtmCoordinate(
      this.latitude,
      this.longitude
    );
    if ( this.altitude != null ) {
      g.setAltitude( this.altitude );
    }
    return g;
  }
  
  public Integer getPixelCoordinateX() {
    return this.pixelCoordinateX;
  }
  
  public Integer getPixelCoordinateY() {
    return this.pixelCoordinateY;
  }
  
  public CoordinateInPixel getCoordinatePositionsInPixel() {
    return this.coordinatePositionsInPixel;
  }
  
  public PixelInPicture getPixelPositionInPicture() {
    return this.pixelPositionInPicture;
  }
  
  public Date getTimestamp() {
    return this.timestamp;
  }
  
  /**
   * Null, zero and negative ids count as not persisted; an id of 1 or more counts as persisted.
   */
  public boolean isPersisted() {
    return this.geoInfoId != null && this.geoInfoId >= 1;
  }
  
  /**
   * Like the constructor, takes only latitude and longitude; the stored altitude is left
   * unchanged.
   */
  public void setGeoCoordinate( UtmCoordinate g ) {
    longitude = g.getLongitude();
    latitude = g.getLatitude();
  }
  
  @Override
  public String toString() {
    // With default fields the result is "px: (1, 1) geo: (null, null) local: (null, null)";
    // latitude comes before longitude, and altitude, local z and the enums are left out.
    StringBuilder sb =new StringBuilder( 256 );
    sb
    .append( "px: (" ).append( pixelCoordinateX ).append( ", " ).append( pixelCoordinateY ).append( ")" )
    .append( " geo: (" ).append( latitude ).append( ", " ).append( longitude ).append( ")" )
    .append( " local: (" ).append( localCoordinateX ).append( ", " ).append( localCoordinateY ).append( ")" )
    ;
    return sb.toString();
  }
  
}
