/*
 * Receives billing callbacks for one item, chosen by the index passed at construction. On success
 * it applies that item's reward to Game.player and the save flags, saves the game and logs.
 * Failure and cancel only log, and change no state.
 */
package com.beltedor.mainsrc;

import android.util.Log;

import sms.billing.api.BillingListener;

final class SmsPurchaseListener implements BillingListener {
	private final int itemIndex;

	SmsPurchaseListener(int itemId) {
		this.itemIndex = itemId;
	}

	@Override
    public final void onPaySuccess(String item) {
		// An index outside 0–13 grants nothing but still saves and logs.
		switch (this.itemIndex) {
			case 0: {
				// 正版激活
				SaveManager.saved = true;
				// Sets SaveManager.saved and turns off SavePoint.autoSave.
				SavePoint.autoSave = false;
				break;
			}
			case 1: {
				// 复活：满血满体力
				Game.player.counters[2] = Game.player.counters[3];
				Game.player.counters[4] = Game.player.counters[5];
				Game.player.setStatus(16384);
				Game.setState((byte) 4);
				break;
			}
			case 2: {
				// 小金袋
				Game.player.gold += 1000;
				break;
			}
			case 3: {
				// 大金袋
				Game.player.gold += 2000;
				break;
			}
			case 4: {
				// 超值金币大礼包
				Game.player.gold += 3500;
				break;
			}
			case 5: {
				// 小技能点包
				Game.player.counters[11] += 15;
				break;
			}
			case 6: {
				// 大技能点包
				Game.player.counters[11] += 30;
				break;
			}
			case 7: {
				// 超值技能点大礼包
				Game.player.counters[11] += 60;
				break;
			}
			case 8: {
				// 血量恢复
				Game.player.counters[2] = Game.player.counters[3];
				break;
			}
			case 9: {
				// 体力恢复
				Game.player.counters[4] = Game.player.counters[5];
				break;
			}
			case 10: {
				// 副将许褚，副将数组位置1
				Game.player.addGeneral(General.copyByElement(1));
				break;
			}
			case 11: {
				// 副将夏侯惇，副将数组位置2
				Game.player.addGeneral(General.copyByElement(2));
				break;
			}
			case 12: {
				// 副将司马懿，副将数组位置3
				Game.player.addGeneral(General.copyByElement(3));
				break;
			}
			case 13: {
				// 副将吕布，副将数组位置4
				Game.player.addGeneral(General.copyByElement(4));
				break;
			}
			default: {
				break;
			}
		}
		// Runs for every success, so each reward is saved right away.
		SaveManager.saveGame();
		Log.i("SMSListener",
				"\u786c\u8ba1\u8d39\u70b9" + item + "\u5df2\u8ba1\u8d39\u5b8c\u6210,\u5173\u5361\u5df2\u6253\u5f00.");
	}

	@Override
    public final void onPayFailure(String item, int n) {
		Log.e("SMSListener", "\u8ba1\u8d39\u5931\u8d25!\u786c\u8ba1\u8d39\u70b9:[" + item + "] \u9519\u8bef\u7801:" + n);
	}

	@Override
    public final void onPayCancel(String item) {
		Log.e("SMSListener", "\u7528\u6237\u70b9\u51fb\u53d6\u6d88!\u8ba1\u8d39\u70b9:" + item + " \u9519\u8bef\u7801:0");
	}
}
