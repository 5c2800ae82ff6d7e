/*
 * Holds the metadata for one delta file, from the base build it applies to up to its target build,
 * and flattens it into an Android Parcel so it can cross component boundaries. The private Parcel
 * constructor reads the nine fields in the same order writeToParcel writes them.
 */
package com.garvanix.cmromdownloader.delta;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.DeltaInfoCreator;

public class DeltaInfo implements Parcelable {
 public String fileName;
 private long sizeBytes;//Dimensione size
 private String md5Hash;
 public String downloadUrl;
 public long creationTime;
 private String baseBuild;//The base update for the delta.
 public String targetBuild;//The post-update build (target) of the delta.
 public long releaseTime;
 public String description;
 public static final Creator<DeltaInfo> CREATOR=new DeltaInfoCreator();

 //Usato dal CREATOR per costruire l'oggetto dal Parcel.
 public DeltaInfo(Parcel in, byte marker)
 {
  // The marker byte is ignored; it only gives this constructor a signature distinct from the
  // private one, which it delegates to.
  this(in);
 }

 public DeltaInfo(String fileName, long sizeBytes, String md5Hash, String downloadUrl, long creationTime, String baseBuild, String targetBuild, long releaseTime, String description)
 {
  this.fileName=fileName;
  this.sizeBytes=sizeBytes;
  this.md5Hash=md5Hash;
  this.downloadUrl=downloadUrl;
  this.creationTime=creationTime;
  this.baseBuild=baseBuild;
  this.targetBuild=targetBuild;
  this.releaseTime=releaseTime;
  this.description=description;
 }

 /**
  * Reads must follow writeToParcel field by field; a change in order would shift values into the
  * wrong fields.
  */
 private DeltaInfo(Parcel in)
 {
  fileName=in.readString();
  sizeBytes=in.readLong();
  md5Hash=in.readString();
  downloadUrl=in.readString();
  creationTime=in.readLong();
  baseBuild=in.readString();
  targetBuild=in.readString();
  releaseTime=in.readLong();
  description=in.readString();
 }

 @Override
 public int describeContents() {
  return 0;
 }

 @Override
 public void writeToParcel(Parcel dest, int flags) {
  // This write order is the layout the private constructor reads back.
  dest.writeString(fileName);
  dest.writeLong(sizeBytes);
  dest.writeString(md5Hash);
  dest.writeString(downloadUrl);
  dest.writeLong(creationTime);
  dest.writeString(baseBuild);
  dest.writeString(targetBuild);
  dest.writeLong(releaseTime);
  dest.writeString(description);
 }
}
