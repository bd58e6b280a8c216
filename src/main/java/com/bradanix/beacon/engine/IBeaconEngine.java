package com.bradanix.beacon.engine;

import android.content.Context;

import com.bradanix.beacon.db.dao.IBeaconDao;
import com.bradanix.beacon.domain.IBeaconEntity;

import java.util.ArrayList;

/**
 * Thin pass-through over IBeaconDao: every method but findOne forwards its arguments unchanged,
 * so value ranges, duplicate handling and null handling are whatever the DAO does.
 */
public class IBeaconEngine {

		private Context context ;
		private IBeaconDao dao ;
		
		public IBeaconEngine(Context context){
			this.context = context ;
			// The DAO is built once per engine with the same Context, so all calls through one
			// engine share a single DAO instance.
			dao = new IBeaconDao(context);
		}
		
		/**
		 * Add an element to the database Ibeacon
		 * 
		 * @param macAddress macAddress
		 * @param major Major
		 * @param minor Minor
		 */
		public void add(String macAddress, String uuid , int major, int minor, int rssi){
			dao.add(macAddress,uuid,major,minor,rssi);
		}
		
		/**
		 * remove an element from the database iBeacon
		 * 
		 * @param id the column ID
		 */
		public void delete(long id){
			dao.delete(id);
		}
		
		/**
		 * remove an element from the database iBeacon
		 * 
		 * @param uuid UUID
		 * @param macAddress macAddress
		 * @param major major
		 * @param minor minor
		 */
		public void delete(String macAddress, String uuid, int major, int minor,int rssi){
			dao.delete(macAddress,uuid,major,minor,rssi);
		}

		/**
		 * update an element from the database iBeacon
		 * 
		 * @param id the column the ID
		 */
		public void update(long id, String macAddress,String uuid, int major, int minor,int rssi){
			dao.update(id, macAddress,uuid,major,minor,rssi);
		}
		
		/**
		 * update an element from the database iBeacon
		 * 
		 * @param oldmacAddress the old macAddress
		 * @param oldUUID the old UUID
		 * @param oldMajor the old major
		 * @param oldMinor the old minor
		 * @param newmacAddress the new macAddress
		 * @param newUUID the new UUID
		 * @param newMajor the new major
		 * @param newMinor the new minor
		 */
		public void update(String oldmacAddress, String oldUUID, int oldMajor, int oldMinor,int oldRssi,
				String newmacAddress, String newUUID, int newMajor, int newMinor,int newRssi){
			// The old values identify the row to change and the new values replace it; argument
			// order must match the DAO signature exactly, since the old and new groups share
			// types.
			dao.update(oldmacAddress,oldUUID,oldMajor,oldMinor,oldRssi,
					newmacAddress, newUUID,newMajor,newMinor,newRssi);
		}

		/**
		 * find an element from the database iBeacon
		 * 
		 * @param major major
		 * @param minor minor
		 * 
		 * @return true when iBeacon exists in the database
		 */
		
		public boolean findOne(String macAddress, int major, int minor){
			// Matches on macAddress, which add stores in the name column, major and minor only;
			// uuid and rssi take no part in the lookup.
			for (IBeaconEntity iBeacon : dao.findAll()) {
				if (macAddress.equals(iBeacon.getName()) && iBeacon.getMajor() == major && iBeacon.getMinor() == minor) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * find all the Ibeacon
		 * 
		 * @return a collection of iBeacon
		 */
		public ArrayList<IBeaconEntity> findAll(){
			// The cast holds only while the list returned by dao.findAll() is an ArrayList; any
			// other List type fails here with a ClassCastException.
			return (ArrayList<IBeaconEntity>) dao.findAll();
		}
		
		
}
