// Stand-in for the Play Store In-app Billing v3 AIDL interface (hand-written equivalent of the aidl tool's output).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IInAppBillingService) {
				return (IInAppBillingService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isBillingSupported: {
				data.enforceInterface(DESCRIPTOR);
				int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getSkuDetails: {
				data.enforceInterface(DESCRIPTOR);
				int apiVersion = data.readInt();
				String packageName = data.readString();
				String type = data.readString();
				Bundle skusBundle = readBundle(data);
				writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skusBundle));
				return true;
			}
			case TRANSACTION_getBuyIntent: {
				data.enforceInterface(DESCRIPTOR);
				Bundle result = getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString());
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_getPurchases: {
				data.enforceInterface(DESCRIPTOR);
				Bundle result = getPurchases(data.readInt(), data.readString(), data.readString(), data.readString());
				writeBundle(reply, result);
				return true;
			}
			case TRANSACTION_consumePurchase: {
				data.enforceInterface(DESCRIPTOR);
				int result = consumePurchase(data.readInt(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		static Bundle readBundle(Parcel p) {
			return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
		}

		static void writeBundle(Parcel reply, Bundle b) {
			reply.writeNoException();
			if (b != null) {
				reply.writeInt(1);
				b.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
		}

		private static class Proxy implements IInAppBillingService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private Parcel call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException e) {
					reply.recycle();
					throw e;
				} catch (RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			private int callInt(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			private Bundle callBundle(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					return readBundle(reply);
				} finally {
					reply.recycle();
				}
			}

			private Parcel start(int apiVersion, String packageName) {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				return callInt(TRANSACTION_isBillingSupported, data);
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				if (skusBundle != null) {
					data.writeInt(1);
					skusBundle.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				return callBundle(TRANSACTION_getSkuDetails, data);
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return callBundle(TRANSACTION_getBuyIntent, data);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return callBundle(TRANSACTION_getPurchases, data);
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				return callInt(TRANSACTION_consumePurchase, data);
			}
		}
	}

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
