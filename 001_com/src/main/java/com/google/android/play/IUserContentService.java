/*
 * Defines a Binder IPC contract with one call that takes two ints and returns a list of Bundles. A
 * service subclasses Stub, whose onTransact checks the interface token, reads both ints, runs
 * getDocuments and writes the list back. Clients call asInterface, which returns the local object
 * when the binder lives in the same process and otherwise a Proxy that marshals the call. Proxy
 * and Stub must agree on transaction code 1 and on the order of the two ints.
 */
package com.google.android.play;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IUserContentService extends IInterface {
	public abstract List<Bundle> getDocuments(int first, int second)
			throws RemoteException;

	public static abstract class Stub extends Binder implements
			IUserContentService {
		private static final String DESCRIPTOR = "com.google.android.play.IUserContentService";
		static final int TRANSACTION_getDocuments = 1;

		public Stub() {
			// Registering this object under the descriptor lets queryLocalInterface in asInterface
			// find it for callers in the same process.
			attachInterface(this, "com.google.android.play.IUserContentService");
		}

		public static IUserContentService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface iInterface = binder
					.queryLocalInterface("com.google.android.play.IUserContentService");
			if ((iInterface != null)
					&& ((iInterface instanceof IUserContentService)))
				return (IUserContentService) iInterface;
			return new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			boolean result = true;
			switch (code) {
			case 1:
				data.enforceInterface("com.google.android.play.IUserContentService");
				// Java evaluates arguments left to right, so the first int read is the one Proxy
				// wrote first.
				List documents = getDocuments(data.readInt(),
						data.readInt());
				reply.writeNoException();
				reply.writeTypedList(documents);
				break;
			// interface descriptor query
			case 1598968902:
				reply.writeString("com.google.android.play.IUserContentService");
				break;
			default:
				result = super.onTransact(code, data, reply,
						flags);
			}
			return result;
		}

		private static class Proxy implements IUserContentService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public List<Bundle> getDocuments(int first, int second)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.google.android.play.IUserContentService");
					data.writeInt(first);
					data.writeInt(second);
					this.mRemote.transact(1, data, reply, 0);
					// Rethrows an exception reported by the remote side before any list data is
					// read.
					reply.readException();
					List documents = reply.createTypedArrayList(Bundle.CREATOR);
					return documents;
				} finally {
					// Both parcels are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
