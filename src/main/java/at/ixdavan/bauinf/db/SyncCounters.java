/*
 * Mutable holder for the counts and two status flags of one sync, with no logic beyond accessors
 * and reset.
 */
package at.ixdavan.bauinf.db;

/**
 * 
 * Class for storing counters and status values after a sync. 
 *
 */
public class SyncCounters {
	/**
	 * The counts are boxed Integers starting at 0; the setters accept null, and a caller that
	 * unboxes such a getter result would then get a NullPointerException.
	 */
	private Integer sentCount = 0;
	private Integer receivedCount = 0;
	private Integer insertedCount = 0;
	private Integer updatedCount = 0;
	private Integer deletedCount = 0;
	private boolean dirty = false;
	private boolean stored = false; 
	
	
  public SyncCounters(){}
  
  public void setSentCount(Integer i){this.sentCount = i;}

  public void setInsertedCount(Integer i){this.insertedCount = i;}

  public void setReceivedCount(Integer i){this.receivedCount = i;}
  
  public void setUpdatedCount(Integer i){this.updatedCount = i;}
  
  public void setDeletedCount(Integer i){this.deletedCount = i;}
  
  public Integer getUpdatedCount(){return updatedCount;}

	public Integer getDeletedCount(){return deletedCount;}
	
	public Integer getSentCount(){return sentCount;}

  public Integer getReceivedCount(){return receivedCount;}

  public Integer getInsertedCount(){return insertedCount;}
  
  public void setDirty(boolean b){
  	this.dirty = b;
  }
  
  public boolean isDirty(){
  	return this.dirty;
  }
  
  public void setStored(boolean b){
  	this.stored = b;
  }
  
  public boolean isStored(){
  	return this.stored;
  }
  
  /**
   * Clears every count and the stored flag but leaves dirty untouched, so a dirty mark survives a
   * reset.
   */
  public void reset(){
    this.receivedCount = 0;
    this.sentCount = 0;
    this.insertedCount = 0;
    this.updatedCount = 0;
    this.deletedCount = 0;
    this.stored = false;
  }
  
}
