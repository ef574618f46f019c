/*
 * Defines a binder call contract with four operations: start and end a cycling session, ask
 * whether one is active, and add a photo by URL and time. The receiving object subclasses Stub,
 * whose onTransact checks the interface token, unpacks the arguments, calls the subclass's method
 * and writes a no-exception header plus any result. Proxy is the calling side: it packs the token
 * and arguments in the same order, blocks in transact, then rethrows any reported remote
 * exception. asInterface returns the local Stub or a Proxy.
 */
package com.talletia.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICyclingConnection extends IInterface
{
	public void startCycling() throws RemoteException;
	public void endCycling() throws RemoteException;
	public boolean checkCyclingState() throws RemoteException;
	public void addPhoto(String url, long time) throws RemoteException;
	
	public static abstract class Stub extends Binder implements ICyclingConnection
	{
		/**
		 * Interface token written by every Proxy call and checked by enforceInterface in
		 * onTransact, so both sides must carry the same string.
		 */
		private static final String DESCRIPTOR = "com.talletia.service.ICyclingConnection";	
		/**
		 * Codes shared by Stub and Proxy. They start at FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_startCycling = FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_endCycling = FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_checkCyclingState = FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_addPhoto = FIRST_CALL_TRANSACTION + 3;	
		
		public Stub()
		{
			// Registering this object lets queryLocalInterface in asInterface hand back the Stub
			// itself to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		public static ICyclingConnection asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			
			// A non-null local interface means the binder lives in this process, so calls skip
			// parcel marshalling; otherwise a Proxy wraps the remote binder.
			IInterface in = binder.queryLocalInterface(DESCRIPTOR);
			if(in!=null && in instanceof ICyclingConnection)
				return (ICyclingConnection)in;
			return new Proxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				// Descriptor queries carry no interface token, so this case answers before any
				// enforceInterface check.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_startCycling:
				{
					data.enforceInterface(DESCRIPTOR);
					this.startCycling();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_endCycling:
				{
					data.enforceInterface(DESCRIPTOR);
					this.endCycling();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_checkCyclingState:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.checkCyclingState();
					reply.writeNoException();
					// The boolean travels as an int, 1 or 0; Proxy treats any nonzero value as
					// true.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_addPhoto:
				{
					data.enforceInterface(DESCRIPTOR);
					// Reads must follow the Proxy's write order, string then long, or the values
					// come out misaligned.
					String _arg0 = data.readString();
					long _arg1 = data.readLong();
					this.addPhoto(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
			}
			
			// Codes outside these cases fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements ICyclingConnection
		{
			private IBinder mRemote;
			
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}
			
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}
			
			@Override
			public void startCycling() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes the call a blocking two-way transaction, so _reply is filled
					// when transact returns.
					mRemote.transact(Stub.TRANSACTION_startCycling, _data, _reply, 0);
					// Rethrows an exception the remote side wrote into the reply in place of the
					// no-exception header.
					_reply.readException();
				}
				finally
				{
					// The finally block recycles both pooled parcels even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public void endCycling() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_endCycling, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public boolean checkCyclingState() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_checkCyclingState, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public void addPhoto(String url, long time) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeLong(time);
					mRemote.transact(Stub.TRANSACTION_addPhoto, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
