/*
 * Runs data through an 8-byte block transform. The round keys are expanded once from the key in
 * the constructor, and the base class gets the IV, sizes, length and variant. process then hands
 * the shared block buffer and those keys to the core transform.
 */
package DrasaVio;

class BlockKeyCipher extends BlockCipher {

	private int[] roundKeys;

	BlockKeyCipher(byte[] key, byte[] iv, int length, int variant) {
		super(iv, 8, 8, length, variant);
	
		if (this.variant != 4 && this.variant != 3) {
			roundKeys = BlockCipherCore.expandKey(key);
		} else {
			roundKeys = BlockCipherCore.expandKey(key);
		}

		initialized = true;
		ready = true;
	}

	// Variants 3 and 4 use the forward block transform, all others the inverse
	@Override
	protected void process() throws Exception {
		if (variant != 4 && variant != 3) {
			BlockCipherCore.decryptBlock(block, roundKeys);
		} else {
			BlockCipherCore.encryptBlock(block, roundKeys);
		}
	}

}
