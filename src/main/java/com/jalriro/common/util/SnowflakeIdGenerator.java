/*
 * Builds 64-bit numeric IDs by packing, from high bits to low, the milliseconds elapsed since
 * TWEPOCH, a 5-bit datacenter id, a 5-bit machine id and a 12-bit per-millisecond counter.
 * generateId is synchronized, and it is the only writer of the shared sequence and lastTimestamp
 * state. Each instance can issue at most 4096 IDs per millisecond before it waits for the clock to
 * tick. The static nextIdString funnels every caller through one shared instance fixed at
 * datacenter 0, machine 0.
 */
package com.jalriro.common.util;

/**
 * 雪花算法ID生成器类
 */
public class SnowflakeIdGenerator {
	/**
	 * Subtracted from the current millis before shifting, so the top field holds time elapsed
	 * since this value rather than the raw clock reading.
	 */
	private static final long TWEPOCH = 1480166465631L;

	/**
	 * Every nextIdString call shares this single instance and therefore its lock and sequence
	 * state.
	 */
	private static SnowflakeIdGenerator defaultGenerator = new SnowflakeIdGenerator(0, 0);

	// 机器id所占的位数
	private static final long WORKER_ID_BITS = 5L;
	// 数据标识id所占的位数
	private static final long DATACENTER_ID_BITS = 5L;

	// 支持的最大机器id，结果是31 (这个移位算法可以很快的计算出几位二进制数所能表示的最大十进制数)
	private static final long MAX_MACHINE_NUM = -1L ^ (-1L << WORKER_ID_BITS);

	// 支持的最大数据标识id，结果是31
	private static final long MAX_DATACENTER_NUM = -1L ^ (-1L << DATACENTER_ID_BITS);

	// 序列在id中占的位数
	private static final long SEQUENCE_BITS = 12L;

	// 机器ID向左移12位
	private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;

	// 数据标识id向左移17位(12+5)
	private static final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;

	// 时间毫秒左移22位(5+5+12)
	private static final long TIMESTAMP_LEFT_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS;

	/**
	 * Low 12 bits set, i.e. 4095, so masking the incremented sequence wraps 4095 back to 0, which
	 * generateId treats as overflow.
	 */
	private static final long SEQUENCE_MASK = -1L ^ (-1L << SEQUENCE_BITS);

	// 工作机器ID(0~31)
	private long machineId;

	// 数据中心ID(0~31)
	private long datacenterId;

	// 毫秒内序列
	private long sequence = 0L;

	// 上次生成ID的时间戳
	private long lastTimestamp = -1L;

	/**
	 * 构造函数
	 * @param datacenterId 数据中心ID (0~31)
	 * @param machineId 工作ID (0~31)
	 */
	public SnowflakeIdGenerator(long datacenterId, long machineId) {
		// Each id must fit its 5-bit field (0 to 31), otherwise it would spill into the
		// neighbouring field when shifted and or-ed.
		if (datacenterId > MAX_DATACENTER_NUM || datacenterId < 0) {
			throw new IllegalArgumentException("datacenterId can't be greater than MAX_DATACENTER_NUM or less than 0");
		}
		if (machineId > MAX_MACHINE_NUM || machineId < 0) {
			throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
		}
		this.datacenterId = datacenterId;
		this.machineId = machineId;
	}

	// ==============================Methods==========================================

	/**
	 * 阻塞到下一个毫秒，直到获得新的时间戳
	 * @return 当前时间戳
	 */
	private long tilNextMillis() {
		long timestamp = timeGen();
		// Busy-waits rather than sleeping, spinning until the clock reads a millisecond strictly
		// later than the last one used.
		while (timestamp <= lastTimestamp) {
			timestamp = timeGen();
		}
		return timestamp;
	}

	/**
	 * 返回以毫秒为单位的当前时间
	 * @return 当前时间(毫秒)
	 */
	private long timeGen() {
		return System.currentTimeMillis();
	}

	public static String nextIdString() {
		return String.valueOf(defaultGenerator.generateId());
	}

	/**
	 * 获得下一个ID (该方法是线程安全的)
	 * @return SnowflakeId
	 */
	public synchronized long generateId() {
		// Example with elapsed time 1000 ms, datacenter 1, machine 2, sequence 3: (1000<<22) |
		// (1<<17) | (2<<12) | 3 = 4194304000 + 131072 + 8192 + 3 = 4194443267.
		long timestamp = timeGen();

		// 如果当前时间小于上一次ID生成的时间戳，说明系统时钟回退过这个时候应当抛出异常
		if (timestamp < lastTimestamp) {
			// lastTimestamp is left unchanged here, so later calls keep failing until the clock
			// catches up with it again.
			throw new RuntimeException(
					String.format("Clock moved backwards.  Refusing to generate id"));
		}

		// 如果是同一时间生成的，则进行毫秒内序列自增
		if (lastTimestamp == timestamp) {
			// Example: with sequence already at 4095, (4095+1) & 4095 = 0, so this millisecond is
			// used up and the code waits for the next one.
			sequence = (sequence + 1) & SEQUENCE_MASK;
			// 毫秒内序列溢出
			if (sequence == 0) {
				// 阻塞到下一个毫秒,获得新的时间戳
				timestamp = tilNextMillis();
			}
		}
		// 时间戳改变，毫秒内序列重置
		else {
			// The first ID in each new millisecond always carries sequence 0.
			sequence = 0L;
		}

		// 上次生成ID的时间截
		lastTimestamp = timestamp;

		// 移位并通过或运算拼到一起组成64位的ID
		return ((timestamp - TWEPOCH) << TIMESTAMP_LEFT_SHIFT)
				| (datacenterId << DATACENTER_ID_SHIFT)
				| (machineId << WORKER_ID_SHIFT) | sequence;
	}
}
