/*
 * Models one car: a speed that accelerate turns into whole track steps, a speed and top speed that
 * speedUp, slowDown and growMaxSpeed change in frame-time steps, and a position in 8.8 fixed point
 * drawn around screen point 64, 64. For rival cars updateAI ties these together each frame: it
 * advances distance, places the car from its gap to a target car, picks a sprite by direction and
 * a fade by nearness, and now and then changes maxSpeed at random. frames must be set through
 * setSprites before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car
{
    public int posX;
    public int posY;
    public int driftX;
    public int driftY;

    /**
     * drawFaded draws only for fade 1 to 256; updateAI sets -1 when the car leaves range.
     */
    public int fade;
    public int distance;

    public int color;
    public int speed;
    public int maxSpeed;
    public int nextEvent;
    public int delta;
    public int speedTimer;
    public int maxSpeedTimer;

    public int halfWidth;
    public int halfHeight;
    public int rowIdx;
    public int colIdx;
    public int screenX;
    public int screenY;
    public int steer;
    public int timer;
    public int radius;
    public int accum;
    public int baseSpeed;
    public int topSpeed;
    /**
     * Indexed [fade set][colIdx][rowIdx]; drawAt uses set 0 and drawFaded the first cell of a set.
     */
    public Image[][][] frames;
    public static final int[] speedTable = new int[]
    {
        2, 2, 3, 4, 6, 8, 10, 16, 24, 36, 48, 60
    };

    public Car()
    {
        this.color = 0xff0000;
        this.radius = 8;

        this.setMaxSpeed(50);
        this.setSpeed(1);
    }

    public void setSprites(Image[][][] frames)
    {
        this.frames = frames;
        this.halfWidth = this.frames[0][0][0].getWidth() / 2;
        this.halfHeight = this.frames[0][0][0].getHeight() / 2;
        // A 16 by 12 sprite gives half sizes 8 and 6 and radius 3.
        this.radius = (this.halfWidth + this.halfHeight) / 4;
    }

    public void drawAt(Graphics g)
    {
        // Positions are 8.8 fixed point with y pointing up, and are drawn around screen point 64,
        // 64. For example, posX 0x0A00 lands 10 pixels right of centre.
        this.screenX = (this.posX >> 8) + 64 - this.halfWidth + RaceGame.wobbleOffset;
        this.screenY = -(this.posY >> 8) + 64 - this.halfHeight;
        g.drawImage(this.frames[0][this.colIdx][this.rowIdx], this.screenX, this.screenY, 20);
    }

    public void drawFaded(Graphics g)
    {
        if (this.fade > 0 && this.fade <= 256)
        {
            // Higher fade picks a lower set index: with 4 sets, fade 64 gives idx 1 and set 2, and
            // fade 256 gives idx 4, clamped to 3, and set 0.
            int idx = this.fade * this.frames.length >> 8;
            Image img = this.frames[this.frames.length - 1 - RaceGame.clamp(idx, 0, this.frames.length - 1)][0][0];
            g.drawImage(img, (this.posX >> 8) + 64 - (img.getWidth() / 2) + RaceGame.wobbleOffset, -(this.posY >> 8) + 64 - img.getHeight() / 2, 20);
        }
    }

    public int accelerate(int ticks)
    {
        if (this.speed > 0)
        {
            // accum keeps the remainder below 100 between calls, so slow speeds still move: speed
            // 50 over 40 ticks adds 2000, which is 20 steps.
            this.accum += ticks * this.speed;
            int newStep = this.accum / 100;
            // delta is the steps gained in this call; updateAI only repositions the car while it
            // is positive.
            this.delta = newStep - this.distance;
            this.distance = newStep;
            return this.delta;
        }

        return 0;
    }

    public void growMaxSpeed(int amount)
    {
        this.maxSpeedTimer += RaceGame.frameDuration;

        // Each full 500 of accumulated frame time raises maxSpeed by amount; the remainder carries
        // to the next call.
        while (this.maxSpeedTimer > 500)
        {
            this.maxSpeedTimer -= 500;
            this.maxSpeed += amount;
        }

        this.setMaxSpeed(this.maxSpeed);
    }

    public void speedUp(int amount)
    {
        // speedUp and slowDown share one accumulator: every 80 ticks speed changes by
        // amount and is then held within 1 to maxSpeed.
        this.speedTimer += RaceGame.frameDuration;

        while (this.speedTimer > 80)
        {
            this.speedTimer -= 80;
            this.speed += amount;
        }

        this.setSpeed(this.speed);
    }

    public void slowDown(int amount)
    {
        this.speedTimer += RaceGame.frameDuration;

        while (this.speedTimer > 80)
        {
            this.speedTimer -= 80;
            this.speed -= amount;
        }

        this.setSpeed(this.speed);
    }

    public void setSpeed(int speed)
    {
        // Speed stays from 1 up to maxSpeed; only stop sets it to 0, which makes accelerate return
        // 0 until the next speed change.
        this.speed = RaceGame.clamp(speed, 1, this.maxSpeed);
    }

    public void setMaxSpeed(int maxSpeed)
    {
        // Limits the top speed to 25 to 100, after which the current speed is clamped again to the
        // new maximum.
        this.maxSpeed = RaceGame.clamp(maxSpeed, 25, 100);
        this.setSpeed(this.speed);
    }

    public void stop()
    {
        this.speed = 0;
        this.speedTimer = 0;
    }

    public int distanceTo(int x, int y)
    {
        // Differences are whole pixels; the squared sum is scaled by 256 before RaceGame.sqrt and
        // the result shifted back down.
        int dx = this.posX - x >> 8;
        int dy = this.posY - y >> 8;
        return RaceGame.sqrt(dx * dx + dy * dy << 8) >> 8;
    }

    public void updateAI(Car target)
    {
        int ticks = RaceGame.frameDuration;
        this.accelerate(ticks);
        // distance along the track relative to the target
        int gap = this.distance - target.distance;

        if (this.delta > 0)
        {
            // Only within -512 to 1024 steps of the target is the car placed. Otherwise fade -1
            // keeps drawFaded from drawing it. weight is 256 at gap 0 or below and falls to 0 at
            // gap 1024.
            if (gap > -512 && gap < 1024)
            {
                int cx = RaceGame.trackOffsetX / 3;
                int cy = RaceGame.trackOffsetY / 3;
                int offset = (gap - 256);
                int weight = RaceGame.clamp((1024 - gap) / 4, 0, 256);
                // Pixel offsets from the track offset are divided by 17 and 18, so anything inside
                // that band counts as zero and selects the middle sprite 1; for example 20 pixels
                // right gives col 1 and colIdx 0.
                int col = (this.posX - RaceGame.trackOffsetX >> 8) / 17;
                int row = (this.posY - RaceGame.trackOffsetY >> 8) / 18;
                this.rowIdx = row > 0 ? 0 : row < 0 ? 2 : 1;
                this.colIdx = col > 0 ? 0 : col < 0 ? 2 : 1;
                // The car sits on the track-offset direction scaled by gap - 256, plus its drift
                // scaled by weight.
                int px = offset * cx + weight * this.driftX >> 8;
                int py = offset * cy + weight * this.driftY >> 8;

                // On entering range the car jumps straight to its spot. Afterwards the third
                // argument is ticks / 16 pixels in 8.8 units.
                if (this.fade < 0)
                {
                    this.posX = px;
                    this.posY = py;
                }
                else
                {
                    this.posX += RaceGame.moveToward(this.posX, px, (ticks << 8) / 16);
                    this.posY += RaceGame.moveToward(this.posY, py, (ticks << 8) / 16);
                }

                if (this.timer < 0)
                {
                    // A new drift and a hold time of 2000 to 5500 are drawn once the previous
                    // timer has run out.
                    this.driftX = (-20 + RaceGame.nextRandom() % 40 << 8);
                    this.driftY = (-20 + RaceGame.nextRandom() % 40 << 8);
                    this.timer = 2000 + (RaceGame.nextRandom() & 7) * 500;
                }

                this.timer -= ticks;
                // steer is 3 at gap 0 and 0 at gap 768.
                this.steer = (768 - gap) / 256;
                this.fade = weight;
            }
            else
            {
                this.fade = -1;
            }
        }

        // from time to time change the top speed at random
        if (this.nextEvent < 0)
        {
            int change = RaceGame.nextRandom() % 25;

            // A car ahead of the target always loses top speed; otherwise the change is negated
            // when the two low bits of another random value are 0.
            if (gap > 0 || (RaceGame.nextRandom() & 3) == 0)
            {
                change = -change;
            }

            // The result is kept within baseSpeed to topSpeed, then setMaxSpeed also holds it
            // within 25 to 100.
            this.setMaxSpeed(RaceGame.clamp(this.maxSpeed + change, this.baseSpeed, this.topSpeed));
            this.nextEvent += 2000 + RaceGame.nextRandom() % 2000;
        }

        this.nextEvent -= ticks;

        // Every AI frame ends by pushing speed up by 2 per 80 of frame time, limited by the new
        // maxSpeed.
        this.speedUp(2);
    }
}
