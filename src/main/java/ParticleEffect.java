/**
 * Each particle uses 12 consecutive ints in particles. Slots: 0 and 1 are x and y in hundredths of
 * a pixel, 2 and 3 the direction, 4 the max age, 5 the age, 6 the color, 7 the speed, 8 the delay
 * countdown, 9 the size and 11 the active flag (1 or -1).
 */
public final class ParticleEffect extends Unit {
	/** Private variables */
	private int[]   particles;
	/**
	 * When true, particle positions are offsets from posX/posY, so the effect follows the unit
	 * when it moves.
	 */
	private boolean relative;
	private boolean started;
	private int     particleCount;
	private int[]   config;
	private int[]   colors;
	/**
	 * Set for types 2 and 3. Expired particles stay inactive, so the effect dies out.
	 */
	private boolean noRespawn;

	/** Public variables */
	public boolean paused;
	
	/**
	 * Set for types 4 to 7. Particles step one direction unit every speed+1 frames instead of
	 * moving speed units every frame.
	 */
	private boolean delayed;
	private int spread;
	
	

	/**
	 * Creates the particle effect at coordinates <code>x</code> and
	 * <code>y</code>. The effect does nothing until it is configured
	 * and started.
	 * @param type			not used
	 * @param x				X position of the effect
	 * @param y				Y position of the effect
	 * @param CONTEXT		not used
	 * @param random		not used
	 */	
	public ParticleEffect(int type, int x, int y, int CONTEXT, int random) {
		super(0, x, y, 0, -1, 0);
		
		// init trig table
		if (sinCosTable == null)
			initSinCos();

		spread = 0;
		
		// no start yet
		started = false;

	}	
	
	/**
	 * Fires the effect
	 * @param off_screen	not used
	 */
	public final void start(boolean off_screen) { 
		started = true;
	}
	
	/**
	 * Configure the particle effect.
	 * @param config	array of 16 integers that defines the particle
	 * @param colors	<code>null</code> if it is a particle effect that doesn't
	 * 					change the colors otherwise a array of colors to be applied
	 */
	protected final void configure(int[] config, int[] colors) {
		// saves the config
		this.config = config;
		// config must hold at least 16 entries: 0 is the type, 1 the count, 2-7 the initial angle,
		// speed and age ranges, 8-13 the same ranges for respawns, and 14-15 the size range.
		this.colors = colors;
		
		// sets the particle data
		relative = (this.config[0] == 0 || this.config[0] == 2 || this.config[0] == 5 || this.config[0] == 7);
		noRespawn = (this.config[0] == 2 || this.config[0] == 3);
		
		// allocate based on particlecount
		particleCount = this.config[1];

		// allocate
		particles = new int[particleCount * 12];
		
		// This must be decided before the loop, which copies speed into the delay countdown for
		// delayed types.
		if (this.config[0] == 5 || this.config[0] == 4 || this.config[0] == 6 || this.config[0] == 7)
			delayed = true;
		else
			delayed = false;

		// default spread for these types
		if (this.config[0] == 6 || this.config[0] == 7 || this.config[0] == 8) {
			// Only applied when no spread is set already.
			if (spread == 0)
				spread = 7;
		}
		

		// cycle it
		for (int i = 0; i < particleCount; i++) {
			// get initial direction
			int angle = GlyphLoader.randomInt(this.config[2], this.config[3]);

			// position
			particles[i * 12] = relative ? 0 : super.posX * 100;
			// Positions are kept in hundredths so that small velocities accumulate. For example,
			// 350 is drawn at pixel 3.
			particles[i * 12 + 1] =  relative ? 0 : super.posY * 100;
			
			// velocity
			particles[i * 12 + 2] = sinCosTable[(angle << 1)];
			// The table interleaves pairs, so angle n reads entries 2n and 2n+1. Angles from
			// config must stay inside the table.
			particles[i * 12 + 3] = sinCosTable[(angle << 1) + 1];

			// speed
			particles[i * 12 + 7] = GlyphLoader.randomInt(this.config[4], this.config[5]);

			// max age
			particles[i * 12 + 4] = GlyphLoader.randomInt(this.config[6], this.config[7]);

			// reset age
			particles[i * 12 + 5] = 0;

			// size
			particles[i * 12 + 9] = GlyphLoader.randomInt(this.config[14], this.config[15]);

			// mark as active
			particles[i * 12 + 11] = 1;
			
			// check for spread
			if (spread > 0) {
				// Spread pushes the start point 0..spread direction steps along the particle's own
				// heading, so particles don't all begin on one spot.
				particles[i * 12] += particles[i * 12 + 2] * GlyphLoader.randomInt(0, spread);
				particles[i * 12 + 1] += particles[i * 12 + 3] * GlyphLoader.randomInt(0, spread);
			}
			
			// set delayed info
			if (delayed) {
				// The countdown starts at the full speed value.
				particles[i * 12 + 8] = particles[i * 12 + 7];
			}
			
			// color
			if (this.colors != null) {
				particles[i * 12 + 6] = this.colors[GlyphLoader.randomInt(0, this.colors.length - 1)];
			} else {
				particles[i * 12 + 6] = 0xffffff;
			}
		}
	}
	
	/**
	 * Sets the particles to the state they have after the given age
	 * @param frames	number of frame that have passed
	 * @return			the number of particles still active
	 */
	protected final int updateAge(int frames) {
		// cycle
		int active = 0;
		// Positions are recomputed from the origin (0 for relative types, else the unit position in
		// hundredths) as direction * speed * frames, and the age is set to frames. Particles that
		// have reached max age are flagged inactive.
		for (int i = 0; i < particleCount; i++) {
			// check for time
			if (frames >= particles[i * 12 + 4]) {
				// set inactive
				particles[i * 12 + 11] = -1;
			} else {
				// increase count
				active++;

				// mark as active
				particles[i * 12 + 11] = 1;
				particles[i * 12 + 5] = frames;

				// calculate position
				particles[i * 12] = (relative ? 0 : super.posX * 100) + (particles[i * 12 + 2] * particles[i * 12 + 7]) * frames;
				particles[i * 12 + 1] = (relative ? 0 : super.posY * 100) + (particles[i * 12 + 3] * particles[i * 12 + 7]) * frames;
			}
		}
				
		// This is the count of particles whose max age is greater than frames.
		return active;
	}	
	
	/**
	 * Fills a square for each active particle
	 */
	protected final void paint() {
		// updates the "superclass"
		super.paint();
		
		painter = Platform.getPainter();
		
		// cycle through the particles
		for (int i = 0; i < particleCount; i++) {
			// check status
			if (particles[i * 12 + 11] != -1) {
				// load the color
				painter.setColor(particles[i * 12 + 6]);
								
				// fill
				if (relative) {
					// Dividing by 100 turns the stored hundredths back into pixels. Relative
					// offsets are added to the unit position.
					painter.fillRect(super.posX + particles[i * 12] / 100, super.posY + particles[i * 12 + 1] / 100, particles[i * 12 + 9], particles[i * 12 + 9]);
				} else {
					painter.fillRect(particles[i * 12] / 100, particles[i * 12 + 1] / 100, particles[i * 12 + 9], particles[i * 12 + 9]);
				}
			}
		}
	}

	protected final void update() {
		// don't proces if it hasnt started yet
		if (!started)
			return;

		// updates the "superclass"
		super.update();

		// particles don't move while paused
		if (paused)
			return;

		ParticleEffect particle = this;
		int particleCount = particle.particleCount;
		int random;

		// Inactive particles are skipped. Only a respawn clears the -1 flag.
		for (int i = 0; i < particleCount; i++) {
			// check status
			if (particle.particles[i * 12 + 11] == -1) {
				// not important
				continue;
			}

			// check for delay
			if (particle.delayed) {
				// check for delay
				if (particle.particles[i * 12 + 8] != 0) {
					// This counts down. The particle moves a single step only when the countdown
					// reaches zero, which is every speed+1 frames.
					particle.particles[i * 12 + 8]--;
				} else {
					particle.particles[i * 12] += particle.particles[i * 12 + 2];
					particle.particles[i * 12 + 1] += particle.particles[i * 12 + 3];

					// reset
					particle.particles[i * 12 + 8] = particle.particles[i * 12 + 7];
				}
			} else {
				// set new position
				particle.particles[i * 12] += particle.particles[i * 12 + 2]
						* particle.particles[i * 12 + 7];
				// Non-delayed particles move direction * speed hundredths every frame.
				particle.particles[i * 12 + 1] += particle.particles[i * 12 + 3]
						* particle.particles[i * 12 + 7];
			}

			// increase
			particle.particles[i * 12 + 5]++;

			// check for respawn
			if (particle.particles[i * 12 + 5] >= particle.particles[i * 12 + 4]) {
				// mark as inactive
				particle.particles[i * 12 + 11] = -1;

				// check for no respawn
				if (particle.noRespawn)
					continue;

				// calc new direction
				random = GlyphLoader.randomInt(particle.config[8],
						particle.config[9]);

				// reset position
				particle.particles[i * 12] = particle.relative ? 0
						: ((Unit)particle).posX * 100;
				// Respawns take their angle, speed and life from config 8-13 rather than the
				// initial 2-7. Size always uses 14-15.
				particle.particles[i * 12 + 1] = particle.relative ? 0
						: ((Unit)particle).posY * 100;

				// update velocity
				particle.particles[i * 12 + 2] = sinCosTable[(random << 1)];
				particle.particles[i * 12 + 3] = sinCosTable[(random << 1) + 1];

				// update speed
				particle.particles[i * 12 + 7] = GlyphLoader
						.randomInt(particle.config[10], particle.config[11]);

				// calc new life span
				particle.particles[i * 12 + 4] = GlyphLoader.randomInt(
						particle.config[12], particle.config[13]);

				// reset age
				particle.particles[i * 12 + 5] = 0;

				// calc new size
				particle.particles[i * 12 + 9] = GlyphLoader.randomInt(
						particle.config[14], particle.config[15]);

				// mark as active
				particle.particles[i * 12 + 11] = 1;

				// check for spread
				if (particle.spread > 0) {
					particle.particles[i * 12] += particle.particles[i * 12 + 2]
							* GlyphLoader.randomInt(0, particle.spread);
					particle.particles[i * 12 + 1] += particle.particles[i * 12 + 3]
							* GlyphLoader.randomInt(0, particle.spread);
				}

				// check if we need to change color
				if (particle.colors != null) {
					// Each respawn picks a random color again, so colors vary over the effect's
					// life.
					particle.particles[i * 12 + 6] = particle.colors[GlyphLoader
							.randomInt(0, particle.colors.length - 1)];
				} else {
					particle.particles[i * 12 + 6] = 0xffffff;
				}
			}
		}
	}
	
	
}
